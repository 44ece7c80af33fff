/*
 * Empty result type; the client task always returns null for it.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

public class TetheringClientTaskResult
{
}
