/*
 * Walks a directory tree from a fixed root, reads every Android.mk file it finds, and collects the
 * module names of app prebuilts flagged as product modules. findGMSApkInProduct recurses and
 * passes each Android.mk to pickUpApkInProduct, which adds names to one shared set. dump then
 * writes that set through Utils.dump, so main must finish the walk before it dumps.
 */
package com.mediatek.tool;

import com.mediatek.productApiChecker.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * 找出product里面的所有GMS apk，并记录在apkIgnored.txt里面
 */

public class FindGMSApkInProductImage {

    static File mGmsPackage = new File("P:\\WSD2\\OSS6\\Share\\AF3\\GMS Release\\mediatek\\android_Q0_beta\\");

    /**
     * Shared by every parsed Android.mk, so a module defined in several files is kept once, always
     * with ".apk" appended.
     */
    private HashSet<String> mGmsApkInProduct = new HashSet<>();

    /**
     * 递归查找所有Android.mk，并从中找出安装在product里的APPS模块
     * 
     * @param mGmsRoot Android.mk所在的GMS根路径
     */
    public void findGMSApkInProduct(File mGmsRoot){
    	if(mGmsRoot.isDirectory()){
    		for(File subFile: mGmsRoot.listFiles()){
    			findGMSApkInProduct(subFile);
    		}
    		return;
    	}
    	
    	if(mGmsRoot.getName().equals("Android.mk")){
    		pickUpApkInProduct(mGmsRoot);
    		System.out.println(mGmsRoot.getAbsolutePath());
    	}
    }

	/**
	 * Reads the file line by line as a small state machine: a block opens at an exact "include
	 * $(CLEAR_VARS)" line and closes at "include $(BUILD_PREBUILT)", where the name is kept only
	 * if that block set both the APPS class and the product flag. Lines are compared untrimmed, so
	 * indented or differently spaced lines don't match.
	 */
	private void pickUpApkInProduct(File mGmsRoot) {
		boolean start = false;
		
		String apkName = "";
		boolean isApp = false;
		boolean isInProduct = false;
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(mGmsRoot));
			String line = null;
			while((line = reader.readLine()) != null) {
				if(line.equals("include $(CLEAR_VARS)")) {
					start = true;
				}
				if(line.equals("include $(BUILD_PREBUILT)")) {
					start = false;
					if(isApp && isInProduct && !apkName.equals("")) {
						mGmsApkInProduct.add(apkName);
					}
					// Reset after every prebuilt block so that a flag or name can't carry over
					// into the next module.
					apkName = "";
					isApp = false;
					isInProduct = false;
				}
				
				if(start) {
					if(line.startsWith("LOCAL_MODULE := ")) {
						String[] temp = line.split(" := ");
						if(temp.length == 2) {
							// "LOCAL_MODULE := Foo" splits into ["LOCAL_MODULE", "Foo"] and yields
							// "Foo.apk"; a value that itself contains " := " gives more than two
							// parts and is ignored.
							apkName = temp[1].trim() + ".apk";
						}
					}
					
					if(line.equals("LOCAL_MODULE_CLASS := APPS")) {
						isApp = true;
					}
					if(line.equals("LOCAL_PRODUCT_MODULE := true")) {
						isInProduct = true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
    
    // dump all GMS apk found
    void dump(){
		Utils.dump(mGmsApkInProduct, new File("apkIgnored.txt"),"find "+mGmsApkInProduct.size()+" GMS apks in product image done.");
	}
	
	public static void main(String[] args) {
		FindGMSApkInProductImage findGMSApkInProduct = new FindGMSApkInProductImage();
		
		findGMSApkInProduct.findGMSApkInProduct(mGmsPackage);

		findGMSApkInProduct.dump();
	}
}
