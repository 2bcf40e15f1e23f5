/*
 * Forwards ProgressCallback events unchanged to the shared ProgressMonitor singleton, so archive
 * creation, extraction and file uploads all report progress through one monitor.
 */
package R;

import progress.ProgressMonitor;

import util.ProgressCallback;

class ArchiveProgressListener implements ProgressCallback {

    /**
     * Label handed to ProgressMonitor.startTask each time start is called.
     */
    String title;
    final ProjectManagerHandler owner;

    public ArchiveProgressListener(ProjectManagerHandler owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    @Override
    public void start() {

        ProgressMonitor.getInstance().startTask(title);
    }

    @Override
    public void updateProgress(double propDone) {
        ProgressMonitor.getInstance().updateProgress(propDone);
    }

    @Override
    public void finish() {
        ProgressMonitor.getInstance().finishTask();
    }
}
