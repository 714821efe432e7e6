package com.tallavik.keynectis.quicksign.axb_transid;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * In-memory input stream of the beans, serialized with its content and position, so that a
 * serialized bean keeps the content it hands to its TransId.
 */
class SerializableByteArrayInputStream extends ByteArrayInputStream implements Externalizable {

   private static final long serialVersionUID = 1L;

   public SerializableByteArrayInputStream() {
      super(new byte[0]);
   }

   public SerializableByteArrayInputStream(byte[] buf) {
      super(buf);
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(buf);
      out.writeInt(pos);
      out.writeInt(count);
      out.writeInt(mark);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      buf = (byte[]) in.readObject();
      pos = in.readInt();
      count = in.readInt();
      mark = in.readInt();
   }
}
