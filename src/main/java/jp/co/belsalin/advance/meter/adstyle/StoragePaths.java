/*
 * Builds the log and app folder paths under the external storage root and creates both folders
 * when constructed.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    private String logDir;  // ログフォルダの場所
    private String appDir;  // アプリフォルダの場所

    // コンストラクタ(初期化処理)
    public StoragePaths(){
        logDir = Environment.getExternalStorageDirectory().getPath() + "/defi/log/";
        appDir = Environment.getExternalStorageDirectory().getPath() + "/defi/";

        // mkdirs also creates missing parents, so this call creates appDir too.
        new File(logDir).mkdirs();
        new File(appDir).mkdirs();
    }

    // ログフォルダの取得
    public String getLogDir(){
        return logDir;
    }
}
