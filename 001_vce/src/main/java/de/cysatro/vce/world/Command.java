/*
 * Abstract JPA base for commands with a command name, a state, a parameter string and an expiry
 * time. Subclasses use JOINED inheritance, so each subclass table is joined to this one by the
 * generated id. The fields are named cmd and param, but the accessors expose them as command and
 * params.
 */
package de.cysatro.vce.world;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;

import java.util.Date;

@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class Command {
    /**
     * Jackson leaves this field out of JSON output, so serialized commands carry no database id.
     */
    @JsonIgnore
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String cmd;
    private Date validTo;
    private String param;
    private String state;

    protected Command() {
    }

    public Command(String command, String state, Date validTo, String params) {
        this.cmd = command;
        this.state = state;
        this.validTo = validTo;
        this.param = params;
    }

    public String getCommand() {
        return cmd;
    }

    public void setCommand(String command) {
        this.cmd = command;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getParams() {
        return param;
    }

    public void setParams(String params) {
        this.param = params;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // validTo must be set, because a null value makes this call throw NullPointerException.
        return "Command: " + getCommand() + "=" + getState() + "param: " + getParams() + " validTo: " + validTo.toString();
    }
}
