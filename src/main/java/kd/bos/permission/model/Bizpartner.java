package kd.bos.permission.model;

import java.io.Serializable;

/** A business partner (bd_bizpartner), copied to or from the entity property of the same name. */
public class Bizpartner implements Serializable {
    private Long id;
    private String number;
    private String name;
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
