package com.telvafen.mdm.objects;

import com.telvafen.mdm.model.AccountType;

import org.w3c.dom.Element;

/** A server reply for an account executor: the kind of account and the reply's element. */
public final class ServerObject {
    public final AccountType type;
    public final Element element;

    public ServerObject(AccountType type, Element element) {
        this.type = type;
        this.element = element;
    }
}
