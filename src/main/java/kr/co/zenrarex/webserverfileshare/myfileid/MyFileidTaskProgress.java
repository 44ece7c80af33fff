/*
 * Empty progress type; the file id task never publishes progress.
 */
package kr.co.zenrarex.webserverfileshare.myfileid;

public class MyFileidTaskProgress {
}
