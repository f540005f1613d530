/*
 * Holds the skip rules used while scanning APKs. An APK is skipped by its exact file name, and an
 * API line in dexdeps brief form, such as com.foo.Bar.baz : ()V, is skipped by a few substring and
 * exact-match rules. Demo checks the APK rule before running dexdeps, and APKAPIChecker checks the
 * API rule before converting each line. The API patterns are therefore written in the dotted form
 * with " : ", not in the converted signature form.
 */
package com.mediatek.productApiChecker;

import java.util.HashSet;

public class FilterApkAndApi {
    private HashSet<String> mApkIgnored = new HashSet<>();
    private HashSet<String> mApiIgnored = new HashSet<>();

    /**
     * Fills the skip list with 68 fixed names. isIngoredApk compares them against File.getName, so
     * each entry needs the exact case and the .apk suffix.
     */
    public FilterApkAndApi(){

        mApkIgnored.add("WebViewStub.apk");
        mApkIgnored.add("Phonesky.apk");
        mApkIgnored.add("AssistantGo.apk");
        mApkIgnored.add("Tycho.apk");
        mApkIgnored.add("Messages.apk");
        mApkIgnored.add("Chrome.apk");
        mApkIgnored.add("ConfigUpdater.apk");
        mApkIgnored.add("Duo.apk");
        mApkIgnored.add("LatinImeGoogle.apk");
        mApkIgnored.add("CarrierServices.apk");
        mApkIgnored.add("AndroidAutoStub.apk");
        mApkIgnored.add("TagGoogle.apk");
        mApkIgnored.add("ChromeLibrary.apk");

        mApkIgnored.add("AndroidAuto.apk");
        mApkIgnored.add("GMailGo.apk");
        mApkIgnored.add("OobConfig.apk");
        mApkIgnored.add("GoogleExtServices.apk");
        mApkIgnored.add("SetupWizard.apk");
        mApkIgnored.add("GoogleSearchGo.apk");
        mApkIgnored.add("Velvet.apk");
        mApkIgnored.add("GoogleActionsService.apk");
        mApkIgnored.add("GoogleOneTimeInitializer.apk");
        mApkIgnored.add("GoogleSpeechServices.apk");
        mApkIgnored.add("GoogleContacts.apk");
        mApkIgnored.add("GooglePartnerSetup.apk");
        mApkIgnored.add("LatinImeGoogleGo.apk");
        mApkIgnored.add("GoogleExtShared.apk");
        mApkIgnored.add("GmsCoreGo.apk");
        mApkIgnored.add("GoogleCalendarSyncAdapter.apk");
        mApkIgnored.add("Keep.apk");
        mApkIgnored.add("GooglePackageInstaller.apk");
        mApkIgnored.add("GoogleRestore.apk");
        mApkIgnored.add("GoogleServicesFramework.apk");
        mApkIgnored.add("Wellbeing.apk");
        mApkIgnored.add("CalculatorGoogle.apk");
        mApkIgnored.add("Music2.apk");
        mApkIgnored.add("Photos.apk");
        mApkIgnored.add("YouTubeGo.apk");
        mApkIgnored.add("Gmail2.apk");
        mApkIgnored.add("MessagesGo.apk");
        mApkIgnored.add("GoogleBackupTransport.apk");
        mApkIgnored.add("Hangouts.apk");
        mApkIgnored.add("YouTube.apk");
        mApkIgnored.add("FaceLock.apk");
        mApkIgnored.add("ModuleMetadataGoogle.apk");
        mApkIgnored.add("AndroidPlatformServices.apk");
        mApkIgnored.add("FilesGoogle.apk");
        mApkIgnored.add("talkback.apk");
        mApkIgnored.add("GoogleTTS.apk");
        mApkIgnored.add("NavGo.apk");
        mApkIgnored.add("GoogleLocationHistory.apk");
        mApkIgnored.add("MapsGo.apk");
        mApkIgnored.add("Maps.apk");
        mApkIgnored.add("GoogleDialer.apk");
        mApkIgnored.add("GoogleContactsSyncAdapter.apk");
        mApkIgnored.add("TrichromeLibrary.apk");
        mApkIgnored.add("WebViewGoogle.apk");
        mApkIgnored.add("GooglePrintRecommendationService.apk");
        mApkIgnored.add("CalendarGoogle.apk");
        mApkIgnored.add("GoogleFeedback.apk");
        mApkIgnored.add("DeskClockGoogle.apk");
        mApkIgnored.add("GCS.apk");
        mApkIgnored.add("PdfViewer.apk");
        mApkIgnored.add("GalleryGo.apk");
        mApkIgnored.add("Drive.apk");
        mApkIgnored.add("GmsCore.apk");
        mApkIgnored.add("Videos.apk");
        mApkIgnored.add("Turbo.apk");
    }

    /**
     * Exact, case-sensitive lookup; a name not in the list, including null, returns false.
     */
    public boolean isIngoredApk(String apkName){
        if(mApkIgnored.contains(apkName)){
            return true;
        }
        return false;
    }

    public boolean isIngoredApi(String apiName){
        //check ignored api set
        if(mApiIgnored.contains(apiName)){
            return true;
        }

        // HashSet.contains accepts null, so the lookup above works on null. This guard keeps the
        // contains and equals calls below from throwing.
        if(apiName==null){
            return false;
        }

        //check other api
        if( apiName.contains("Stub.<init> : ()V")||
            apiName.contains("Stub.asInterface : (Landroid/os/IBinder;)")||
            apiName.equals("com.mediatek.internal.telephony.MtkIccCardConstants$CardType.values : ()[Lcom/mediatek/internal/telephony/MtkIccCardConstants$CardType;")||
            apiName.equals("android.view.CompositionSamplingListener.destroy : ()V")||
            apiName.equals("android.content.PermissionChecker.checkPermissionForPreflight : (Landroid/content/Context;Ljava/lang/String;IILjava/lang/String;)I")
           ){
            // Reached by the no-argument constructor or the asInterface(IBinder) method of any
            // class whose name ends in Stub, or by one of three exact member lines. For example,
            // com.foo.IBar$Stub.asInterface : (Landroid/os/IBinder;)Lcom/foo/IBar; matches the
            // second pattern.
            return true;
        }

        return false;
    }
}
