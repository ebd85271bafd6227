// Stand-in for the host platform's SDK module marker.
package kd.sdk.module;

public interface Module {
}
