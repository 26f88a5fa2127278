// Stand-in for RxDownload3 (zlc.season.rxdownload3), written for this project. Only the members
// the app calls are here, with the Kotlin-style names (INSTANCE, Companion) the app uses.
package zlc.season.rxdownload3.core;

/**
 * One download: the url (also the mission's key for start/stop), the file name and the folder to
 * save it in. The getters are used by the stand-in's RxDownload.
 */
public class Mission {
    private final String url;
    private final String saveName;
    private final String savePath;
    private final Boolean rangeFlag;
    private final boolean overwrite;

    /**
     * @param rangeFlag true: a partial file left by an earlier run is resumed with an HTTP Range
     *                  request; false or null: every run starts from the first byte
     * @param overwrite false: a complete file already present under the save name is kept and
     *                  reported as Succeed without downloading; true: it is downloaded again
     */
    public Mission(String url, String saveName, String savePath, Boolean rangeFlag, boolean overwrite) {
        this.url = url;
        this.saveName = saveName;
        this.savePath = savePath;
        this.rangeFlag = rangeFlag;
        this.overwrite = overwrite;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveName() {
        return saveName;
    }

    public String getSavePath() {
        return savePath;
    }

    public Boolean getRangeFlag() {
        return rangeFlag;
    }

    public boolean getOverwrite() {
        return overwrite;
    }
}
