/*
 * Empty progress type; the host task never publishes progress.
 */
package kr.co.zenrarex.flyingfile.tethering.task;

public class TetheringHostTaskProgress
{
}
