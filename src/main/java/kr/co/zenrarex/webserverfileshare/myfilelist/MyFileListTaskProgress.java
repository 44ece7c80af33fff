/*
 * Empty progress type; the file list task never publishes progress.
 */
package kr.co.zenrarex.webserverfileshare.myfilelist;

public class MyFileListTaskProgress {
}
