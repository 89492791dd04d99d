package com.telvafen.mdm.objectexecutors;

import android.content.Context;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.objects.ExecutableObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectInput;
import java.io.ObjectOutputStream;

/**
 * Applies the objects of a server command; the last object of each command is kept in the store
 * (LASTCOMMAND) so that execute(commandId) applies it again.
 */
public abstract class ObjectExecutor {
    protected final Context context;

    public ObjectExecutor(Context context) {
        this.context = context;
    }

    public abstract boolean apply(ExecutableObject object);

    public abstract ExecutableObject readFrom(int objectSize, ObjectInput input);

    /** Applies the last object kept for the command; false when there is none. */
    public final boolean execute(int commandId) {
        MdmDatabase db = new MdmDatabase(context);
        db.open();
        byte[] data;
        try {
            data = MdmDatabase.getLastCommand(commandId);
        } finally {
            MdmDatabase.init();
        }
        if (data == null) {
            return false;
        }
        try {
            ExecutableObject object = readFrom(data.length, new ObjectInputStream(new ByteArrayInputStream(data)));
            return object != null && apply(object);
        } catch (IOException e) {
            return false;
        }
    }

    /** Applies the object and keeps it for execute(commandId). */
    public final boolean applyAndKeep(int commandId, ExecutableObject object) {
        boolean applied = apply(object);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            MdmDatabase db = new MdmDatabase(context);
            db.open();
            try {
                MdmDatabase.saveLastCommand(commandId, bytes.toByteArray());
            } finally {
                MdmDatabase.init();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return applied;
    }
}
