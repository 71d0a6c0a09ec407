// Stand-in for the kd.bos platform: kind of an app-center scheme.
package kd.bos.portal.model;

public enum AppSchemeType {
    USERSCHEME
}
