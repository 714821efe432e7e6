package com.tallavik.keynectis.quicksign.axb_transid;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * In-memory output buffer of the beans, serialized with its content, so that a serialized bean
 * keeps what was set or extracted into it.
 */
class SerializableByteArrayOutputStream extends ByteArrayOutputStream implements Externalizable {

   private static final long serialVersionUID = 1L;

   public SerializableByteArrayOutputStream() {
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(toByteArray());
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      writeBytes((byte[]) in.readObject());
   }
}
