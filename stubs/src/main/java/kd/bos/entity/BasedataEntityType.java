/*
 * Stand-in for the host platform's base data entity type (kd.bos): an entity of schema type
 * "basedata", whose name property is "name".
 */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
