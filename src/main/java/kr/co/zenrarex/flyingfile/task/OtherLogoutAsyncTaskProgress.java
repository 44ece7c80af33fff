/*
 * Empty progress type for OtherLogoutAsyncTask, which publishes no progress.
 */
package kr.co.zenrarex.flyingfile.task;

public class OtherLogoutAsyncTaskProgress {

}
