/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter.posprinterface;

/** Only named in IDeviceConnection's signatures; the project never calls it. */
public interface IStatusCallback {
}
