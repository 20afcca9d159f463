package com.galvotia.swredux;

/**
 * Describes the error results that ObbDownloadRunnable reports through ObbDownloadService. 0, 1 and
 * 2 (downloading, paused, finished) are not errors and are handled by WelcomeActivity itself.
 */
public class ObbDownloadStatus {

    public static int getTextResourceId(int status) {
        switch (status) {
            case 3: // read or connection failure
                return R.string.obb_download_error_connection;
            case 5: // server error or no length
                return R.string.obb_download_error_server;
            case 6: // not found
                return R.string.obb_download_error_not_found;
            case 7: // wrong content type or size
                return R.string.obb_download_error_invalid;
            case 8: // resume refused
                return R.string.obb_download_error_resume;
            case 9: // cannot write
                return R.string.obb_download_error_write;
            case 10: // cannot move the finished file into place
                return R.string.obb_download_error_rename;
            default:
                return R.string.obb_download_error_unknown;
        }
    }

    /**
     * A missing file or a wrong file on the server stays so however often it is asked again; the
     * other errors may pass.
     */
    public static boolean retryNeeded(int status) {
        return status > 2 && status != 6 && status != 7;
    }
}
