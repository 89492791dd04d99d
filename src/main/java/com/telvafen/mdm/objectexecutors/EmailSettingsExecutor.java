/*
 * Turns a server reply's accountList into the account names of one type and stores them as that
 * type's e-mail accounts. The list is also kept serialized under command 22 for Exchange or 19
 * otherwise, so ObjectExecutor.execute(commandId) can restore it through readFrom and apply it
 * again. The execute(AccountType) overload stores an empty list, which removes that type's
 * accounts. apply opens the database, writes the names and calls MdmDatabase.init in a finally
 * block.
 */
package com.telvafen.mdm.objectexecutors;

import android.content.Context;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.model.AccountType;
import com.telvafen.mdm.objects.ExecutableObject;
import com.telvafen.mdm.objects.ServerObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;

import xml.XmlUtils;

/**
 * Provisions the e-mail (command 19) and Exchange (command 22) accounts of a server reply: the
 * accountList's accounts replace the stored accounts of that type (EMAILACCOUNTS).
 */
public final class EmailSettingsExecutor extends ObjectExecutor {

    /** The accounts of one type, as the server listed them. */
    static final class AccountList implements ExecutableObject {
        private static final long serialVersionUID = 1L;
        /**
         * The AccountType code as getCode returns it; apply stores the names under this int.
         */
        final int type;
        final ArrayList<String> names = new ArrayList<String>();

        AccountList(int type) {
            this.type = type;
        }
    }

    public EmailSettingsExecutor(Context context) {
        super(context);
    }

    /**
     * Exchange accounts are kept under command 22, and every other type falls to 19.
     */
    private static int commandOf(AccountType type) {
        return type == AccountType.EXCHANGE ? 22 : 19;
    }

    public final ExecutorResult execute(ServerObject object) {
        // The reply element may be the accountList itself or hold it as a direct child. A null
        // element gives null and fails below.
        Element list = object.element == null ? null
                : "accountList".equals(object.element.getNodeName()) ? object.element : XmlUtils.getElement(object.element, "accountList");
        if (list == null) {
            ProtocolLog.logError("No account list in the reply");
            return ExecutorResult.FAIL;
        }
        AccountList accounts = new AccountList(object.type.getCode());
        for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text nodes, comments and elements other than account are skipped, so whitespace
            // between tags does not count.
            if (node.getNodeType() != Node.ELEMENT_NODE || !"account".equals(node.getNodeName())) {
                continue;
            }
            String name = XmlUtils.getString((Element) node, "name", "");
            Element incoming = XmlUtils.getElement((Element) node, "incoming");
            // One account without a name or an incoming server fails the whole reply before
            // anything is stored, so the valid accounts before it are not applied either.
            // getString on a null incoming element returns the empty default.
            if (name.length() == 0 || XmlUtils.getString(incoming, "server", "").length() == 0) {
                ProtocolLog.logError("Account without a name or an incoming server");
                return ExecutorResult.FAIL;
            }
            accounts.names.add(name);
        }
        // The list is applied and kept even when it is empty. An empty list clears the type's
        // stored accounts.
        if (!applyAndKeep(commandOf(object.type), accounts)) {
            return ExecutorResult.FAIL;
        }
        // For example, two valid accounts give SUCCESS, while an accountList with none gives
        // NOTHING after the stored accounts were cleared.
        return accounts.names.isEmpty() ? ExecutorResult.NOTHING : ExecutorResult.SUCCESS;
    }

    /** Removes the accounts of the type. */
    public final ExecutorResult execute(AccountType type) {
        // A fresh AccountList has no names, so this replaces the type's accounts with none.
        // Nothing is kept for execute(commandId).
        return apply(new AccountList(type.getCode())) ? ExecutorResult.SUCCESS : ExecutorResult.FAIL;
    }

    @Override
    public final boolean apply(ExecutableObject object) {
        AccountList accounts = (AccountList) object;
        MdmDatabase db = new MdmDatabase(context);
        db.open();
        try {
            MdmDatabase.saveEmailAccounts(accounts.type, accounts.names);
            return true;
        } finally {
            // init is called whether or not saving throws. true is returned only when saving did
            // not throw; an exception passes on to the caller.
            MdmDatabase.init();
        }
    }

    @Override
    public final ExecutableObject readFrom(int objectSize, ObjectInput input) {
        try {
            // The bytes were written by applyAndKeep with writeObject. An unreadable stream or an
            // unknown class gives null, which execute(commandId) treats as nothing to apply.
            return (AccountList) input.readObject();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
