/*
 * Empty progress type; the delete task never publishes progress.
 */
package kr.co.zenrarex.webserverfileshare.myfileiddelete;

public class FileidDeleteTaskProgress
{
}
