/*
 * Clears the selected state of the task's row view; the task posts this to the main thread.
 */
package com.jallatia.pocketpanel;

class ResetItemSelectionRunnable implements Runnable {
    final ResetItemSelectionTask task;

    ResetItemSelectionRunnable(ResetItemSelectionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.childView.setSelected(false);
    }
}
