/*
 * Parameter type for FileSendTask; it declares no fields.
 */
package kr.co.zenrarex.webserverfileshare.send;

public class FileSendTaskParams {
}
