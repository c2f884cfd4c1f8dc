/*
 * Builds the file-storage directory under CommonUtil's root path; it ends in a slash only when an
 * SD card is present.
 */
package com.rd.grcf.tools;

public class FileManager {

    /**
     * 获取存储文件的目录
     */
    public static String getSaveFilePath() {
        if (CommonUtil.hasSDCard()) {
            return CommonUtil.getRootFilePath() + "grcf/files/";
        } else {
            return CommonUtil.getRootFilePath() + "grcf/files";
        }
    }

}
