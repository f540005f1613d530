/*
 * Lists the API lines that some apk uses but that the reference API list lacks. The constructor
 * loads the reference list into mProductApiSet. findMissedApi walks the output tree and, for each
 * matching file, reads its lines into a fresh set and adds those absent from the reference set to
 * mMissedProductApi, which main then dumps.
 */
package com.mediatek.tool;

import com.mediatek.productApiChecker.Utils;

import java.io.File;
import java.util.HashSet;

/**
 * 将分析出来的apk项目中应该关注的所有apk api和productApiList中的api进行比较，找出没有被覆盖的api
 * 
 */

public class FindMissedProductApi {

	File mProductApiFile = new File("F:\\TK3.0\\ProductApiList_q0.mp1_p7.txt");
	HashSet<String> mProductApiSet = new HashSet<String>();
	/**
	 * Accumulates across every file read, so a line missing in several apks is recorded once.
	 */
	HashSet<String> mMissedProductApi = new HashSet<String>();
	
	File mMissedProductApiFile = new File("F:\\TK3.0\\mMissedProductApi_q0.mp1_p9.txt");
	
	File mAllApkApiFile = new File("F:\\TK3.0\\out_q0_mp1_p9_all");

	public FindMissedProductApi(){
		// Filled here because compareApiMissedOrNot reads this set, so it must be loaded before
		// any comparison.
		Utils.readFile(mProductApiFile, mProductApiSet);
	}
	
	public void findMissedApi(){
		readApkUsedModifyApiAndCompare(mAllApkApiFile);
	}
	
	/**
	 * 读取所有文件名包含 usedMtkModifyApi 的文件，并比对是否有缺失的api
	 */
	void readApkUsedModifyApiAndCompare(File apkApiFile){
		if(apkApiFile.isDirectory()){
			for(File subFile: apkApiFile.listFiles()){
				readApkUsedModifyApiAndCompare(subFile);
			}
			return;
		}
		// Only files whose name contains this marker are compared; every other file in the tree is
		// skipped.
		if(apkApiFile.getName().contains("usedMtkModifyApi")){
			HashSet<String> apkApiSet = new HashSet<String>();
			// read apkApi to set
			Utils.readFile(apkApiFile, apkApiSet);
			
			// compare here
			compareApiMissedOrNot(apkApiSet);
			
			//clear and recycle
			apkApiSet.clear();
		}
	}
	
	/**
	 * 对比 apk api 是否在 productApiList文件中出现
	 */
	void compareApiMissedOrNot(HashSet<String> apkApiSet){
		if(apkApiSet.size() == 0)
			return;
		for(String line: apkApiSet){
			// Uses exact string matching, so a line that differs from the reference only in
			// spacing counts as missed.
			if(!mProductApiSet.contains(line))
				mMissedProductApi.add(line);
		}
	}
	
	public static void main(String[] args){
		FindMissedProductApi findMissedProductApi = new FindMissedProductApi();
		
		findMissedProductApi.findMissedApi();
		
		Utils.dump(findMissedProductApi.mMissedProductApi, findMissedProductApi.mMissedProductApiFile, "All FindMissedProductApi Job done");
	}
}
