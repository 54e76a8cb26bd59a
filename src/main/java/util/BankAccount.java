package util;

import java.util.HashMap;

/** A transfer destination of a transaction: "account" (number) and "name" (holder). */
public class BankAccount extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
