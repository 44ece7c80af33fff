/*
 * Empty progress type that StatusTask declares but never publishes.
 */
package kr.co.zenrarex.webserverfileshare.status;

public class StatusProgress {
}
