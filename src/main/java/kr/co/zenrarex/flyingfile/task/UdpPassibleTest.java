/*
 * Declares an empty class with no fields or methods.
 */
package kr.co.zenrarex.flyingfile.task;

public class UdpPassibleTest {
}
