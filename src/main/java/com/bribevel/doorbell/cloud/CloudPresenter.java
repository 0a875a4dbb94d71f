/*
 * Runs a subclass's blocking cloud call on a new background thread and hands the result to the
 * subclass. doExcute starts the thread, which calls excute and then postResult with "success", or
 * with null and the error message if excute throws. postResult therefore runs on that worker
 * thread, not on the caller's thread.
 */
package com.bribevel.doorbell.cloud;

public abstract class CloudPresenter {
    private Object mObject;

    public void doExcute(final TcInputDataSaver mDataSaver){
        try{
            Thread mThread = new Thread() {
                @Override
                public void run() {
                super.run();

                    try {
                        mObject = CloudPresenter.this.excute(mDataSaver);
                        // A null returned by excute still arrives here with "success"; the
                        // subclasses treat null as a failure.
                        postResult(mObject, "success");
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        throwable.getMessage();
                        postResult(null, throwable.getMessage());
                    }
                }
            };
            mThread.start();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    protected abstract void postResult(Object result, String strMsg);
    protected abstract Object excute(TcInputDataSaver mDataSaver);

}
