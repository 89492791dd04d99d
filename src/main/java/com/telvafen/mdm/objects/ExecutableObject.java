package com.telvafen.mdm.objects;

import java.io.Serializable;

/** An object from a server command that an executor applies; it is kept serialized to apply it again. */
public interface ExecutableObject extends Serializable {
}
