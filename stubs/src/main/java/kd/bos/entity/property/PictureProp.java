// Stand-in for the kd.bos platform: a picture property.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp(String name, String displayName, String alias) {
        super(name, displayName, alias, "picture", "");
    }
}
