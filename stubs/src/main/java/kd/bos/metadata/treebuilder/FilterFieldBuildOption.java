// Stand-in for the kd.bos platform: options for building filter columns.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    public void setCompatibleProductMode(boolean compatibleProductMode) {
    }
}
