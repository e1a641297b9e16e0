package example;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The model that the POST and PUT routes read from the request body and answer with.
 */
@XmlRootElement
public class Item {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
