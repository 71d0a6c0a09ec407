// Stand-in for the kd.bos platform: kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
