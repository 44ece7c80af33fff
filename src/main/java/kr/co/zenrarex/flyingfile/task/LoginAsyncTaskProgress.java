/*
 * Empty progress type for LoginAsyncTask, which publishes no progress.
 */
package kr.co.zenrarex.flyingfile.task;

public class LoginAsyncTaskProgress {

}
