package kr.co.zenrarex.webserverfileshare.multidownload;

/**
 * Empty result type; MultidownloadTask reports everything through its progress updates.
 */
public class MultidownloadTaskResult {
}
