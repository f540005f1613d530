/*
 * Builds the static mtkModifyAPISet that APKAPIChecker shares. It is loaded straight from the
 * -mtkModifyApi file when neither -basic nor -bsp is given; otherwise it is computed as the bsp
 * lines that are missing from the basic list.
 */
package com.mediatek.productApiChecker;

import java.io.File;
import java.util.HashSet;

public class HiddenAPIChecker {
    /**
     * These initializers read Demo's static paths when the object is constructed, so main must set
     * the paths first.
     */
    private File bspFile = new File(Demo.sBspHiddenAPIFile);
    private File basicFile = new File(Demo.sBasicHiddenAPIFile);

    HashSet<String> bspAPISet = new HashSet<>();
    HashSet<String> basicAPISet = new HashSet<>();

    static HashSet<String> mtkModifyAPISet = new HashSet<>();

    public HiddenAPIChecker() {
        if (Demo.sBspHiddenAPIFile.isEmpty() && Demo.sBasicHiddenAPIFile.isEmpty() && !Demo.sModifyAPIFile.isEmpty()) {
            Utils.readFile(new File(Demo.sModifyAPIFile), mtkModifyAPISet);
        } else {
            Utils.readFile(bspFile, bspAPISet);
            Utils.readFile(basicFile, basicAPISet);
        }
    }

    void findoutMtkModifyAPI() {
        // A set that is already filled, by the constructor's file read or by an earlier call, is
        // kept as it is.
        if (mtkModifyAPISet.size() > 0) {
            return;
        }

        for (String APIString : bspAPISet) {
            if (!basicAPISet.contains(APIString)) {
                mtkModifyAPISet.add(APIString);
            }
        }
    }

    void dump() {
        Utils.dump(mtkModifyAPISet, new File(Demo.sModifyAPIFile), "All HiddenAPIChecker Job done");
    }

    public static void main(String[] args) {
        HiddenAPIChecker checker = new HiddenAPIChecker();
        checker.findoutMtkModifyAPI();
        checker.dump();
    }
}
