/*
 * Empty result type; FileUploadTask's doInBackground always returns null for it.
 */
package kr.co.zenrarex.webserverfileshare.upload;

public class FileUploadTaskResult {
}
