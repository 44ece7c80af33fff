/*
 * Empty progress type that TouchTask declares but never publishes.
 */
package kr.co.zenrarex.webserverfileshare.touch;

public class Progress {
}
