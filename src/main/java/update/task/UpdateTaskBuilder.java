/*
 * Collects the fields of an UpdateTask through chained setters and hands itself to the UpdateTask
 * constructor, which reads them back through the getters. The private constructor means every
 * builder starts from forUpdate or forDownload, and that choice sets the source of the download
 * URL. The strategy must still be set before the task can start. The observer must still be set
 * for hasDownloadTask to pass.
 */
package update.task;

import com.jalnelix.wdupdate.lib.update.UpdateResponse;

import update.download.DownloadTarget;

import java.util.Observer;

public class UpdateTaskBuilder {
    private UpdateStrategy strategy;
    private UpdateResponse updateResponse;
    /**
     * Stays false unless setSilent is called.
     */
    private boolean silent;
    private Observer observer;
    private DownloadTarget downloadTarget;

    private UpdateTaskBuilder() {
    }

    public static UpdateTaskBuilder forUpdate(UpdateResponse updateResponse) {
        return new UpdateTaskBuilder().setUpdateResponse(updateResponse);
    }

    public static UpdateTaskBuilder forDownload(DownloadTarget downloadTarget) {
        return new UpdateTaskBuilder().setDownloadTarget(downloadTarget);
    }

    public UpdateTaskBuilder setStrategy(UpdateStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public UpdateTaskBuilder setUpdateResponse(UpdateResponse updateResponse) {
        this.updateResponse = updateResponse;
        return this;
    }

    public UpdateTaskBuilder setDownloadTarget(DownloadTarget downloadTarget) {
        this.downloadTarget = downloadTarget;
        return this;
    }

    public UpdateTaskBuilder setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public UpdateTaskBuilder setObserver(Observer observer) {
        this.observer = observer;
        return this;
    }

    /**
     * Each call makes a new task from the current values, so one builder can yield several tasks
     * that share the same strategy and observer.
     */
    public UpdateTask build() {
        return new UpdateTask(this);
    }

    public UpdateStrategy getStrategy() {
        return strategy;
    }

    public UpdateResponse getUpdateResponse() {
        return updateResponse;
    }

    public boolean isSilent() {
        return silent;
    }

    public Observer getObserver() {
        return observer;
    }

    public DownloadTarget getDownloadTarget() {
        return downloadTarget;
    }
}
