package model;

/**
 * A phone number of a device contact.
 */
public class ContactInfo {
    public int id;
    public String number;
}
