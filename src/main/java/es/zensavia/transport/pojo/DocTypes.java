/*
 * Prints the entries of the texts array one per line, each prefixed by a running 1-based number
 * and a separator from StringDecoder. Every append, the toString and the print step go through a
 * private helper that links a CallSite on first use, using a bootstrap method of this class. Each
 * helper caches its linked site, or the LinkageError from linking, in its own Linkage.cells slot,
 * so resolution happens at most once per slot. The bootstrap method um decodes its last argument
 * into a call kind, class name, member name and descriptor. It resolves that method and wraps it
 * in a ConstantCallSite.
 */
package es.zensavia.transport.pojo;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DocTypes {

    /**
     * Each entry is decoded by StringDecoder during class initialization; main prints exactly one
     * line per entry, in array order.
     */
    private static String[] texts = { StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode(""),
            StringDecoder.decode("")
    };

    static {
        String[] first = { StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode("")
        };
        String[] second = { StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode("")
        };
        (new String[1])[0] = StringDecoder.decode("");
        String[] third = { StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode(""),
                StringDecoder.decode("")
        };
    }

    public static void main(String[] args) {

        // Post-incremented in the appendIndex call, so the first entry gets 1 and the third gets
        // 3.
        int i = 1;

        String[] names = texts;

        for (int x = 0; x < names.length; x++) {

            String d = names[x];

            // A fresh StringBuilder per entry keeps each line free of earlier entries' text; every
            // helper returns the builder that the next helper receives.
            StringBuilder sb = appendIndex(new StringBuilder(), i++);
            sb = appendObject(sb, StringDecoder.decode(""));
            sb = appendString(sb, d);
            String msg = toText(sb);
            // The linked target has type (Object, Object)void, so the stream is passed as an
            // ordinary first argument rather than as a receiver.
            print(System.out, msg);
        }


    }
    
    
    // Bootstrap for the call sites below: the descriptor argument holds an encoded
    // member reference, decoded with a key taken from the first 8 chars of the name.
    private static Object um(MethodHandles.Lookup caller, String name, MethodType type, String encoded) {
        // mH is assigned only inside the try, and any exception leaves through the catch, so the
        // final return only ever sees a resolved handle.
        MethodHandle mH;
        try {
            // The four state words start at zero on every call, so a given name and encoded pair
            // always decodes to the same characters.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] key      = new int[4];
            char[] keysets = name.toCharArray();
            // Each key word packs two name chars with the higher-index char in the upper 16 bits;
            // for example, chars 'a' and 'b' give 0x00620061. A name shorter than 8 chars makes
            // this indexing throw, which the catch turns into a BootstrapMethodError.
            key[0] = keysets[1]<<16 | keysets[0];
            key[1] = keysets[3]<<16 | keysets[2];
            key[2] = keysets[5]<<16 | keysets[4];
            key[3] = keysets[7]<<16 | keysets[6];
            
            char[] cc = encoded.toCharArray();
            int    l  = cc.length;
        
            for (int index = 0; index < l; index++) {
                if (index % 8 == 0) { // refresh the key stream every 8 chars
                    // The states carry over between blocks, so each 8-char block gets a different
                    // key stream; the 48 rounds cycle through the key words via round % 4, and int
                    // overflow simply wraps.
                    for (int round = 0; round <= 47; round++) {
                        stateB += stateA + (stateA<<6 ^ stateA>>8) + (key[round%4] + round);
                        stateA += stateB + (stateB<<6 ^ stateB>>8) + (key[round%4] + round);
                        stateD += stateC + (stateC<<6 ^ stateC>>8) + (key[round%4] + round);
                        stateC += stateD + (stateD<<6 ^ stateD>>8) + (key[round%4] + round);
                    }
                }
        
                // The compound XOR on a char keeps only the low 16 bits. Positions 0 and 4
                // therefore use the upper half of stateA, and 1 and 5 the lower half of stateB.
                // Positions 2 and 6 use the upper half of stateC, and 3 and 7 the lower half of
                // stateD.
                switch (index % 8) {
                case 0:
                    cc[index] ^= stateA>>16;
                    break;
                case 1:
                    cc[index] ^= stateB;
                    break;
                case 4:
                    cc[index] ^= stateA>>16;
                    break;
                case 5:
                    cc[index] ^= stateB;
                    break;
                case 2:
                    cc[index] ^= stateC>>16;
                    break;
                case 3:
                    cc[index] ^= stateD;
                    break;
                case 6:
                    cc[index] ^= stateC>>16;
                    break;
                case 7:
                    cc[index] ^= stateD;
                    break;
                }
            }
            
            // The decoded layout is as follows. cc[0] is the kind and cc[1] the class-name length
            // n, and the class name follows. cc[n+2] holds the member-name length m, the member
            // name starts at n+3, and the descriptor runs to the end. With n=5 and m=3, the class
            // name is chars 2–6, the length sits at 7, the name is 8–10 and the descriptor starts
            // at 11.
            Class<?> cls = Class.forName(new String(cc, 2, cc[1]));
            MethodHandle found;
            // Kind 184 resolves a static method; every other value is resolved as a virtual
            // method, whose receiver becomes the handle's first parameter.
            switch (cc[0]) {
            case 184: // invokestatic opcode
                found = caller.findStatic(
                    cls,
                    new String(cc, cc[1] + 3, cc[cc[1]+2]),
                    MethodType.fromMethodDescriptorString(new String(cc,
                        cc[1] + cc[cc[1]+2] + 3, cc.length-(cc[1] + cc[cc[1]+2] + 3)), DocTypes.class.getClassLoader()));
                break;
            default:
                found = caller.findVirtual(
                    cls,
                    new String(cc, cc[1] + 3, cc[cc[1]+2]),
                    MethodType.fromMethodDescriptorString(new String(cc,
                        cc[1] + cc[cc[1]+2] + 3, cc.length-(cc[1] + cc[cc[1]+2] + 3)), DocTypes.class.getClassLoader()));
                break;
            }
            // asType adapts the resolved handle to the call site's type, for example Object
            // parameters. An incompatible type throws here and becomes a BootstrapMethodError.
            mH = found.asType(type);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
        // The target of a ConstantCallSite cannot change, which matches the helpers caching the
        // site once.
        return new ConstantCallSite(mH);
    }
    
    
    /**
     * The first call links slot 0 and later calls reuse it. If two threads link at once, keep
     * retains only the first stored result and both use it.
     */
    private static void print(Object obj, Object arg) {
        Linkage s0 = Linkage.cells.get(0);
        if (s0 == null) {
            try {
                // The arguments go to the bootstrap in the order lookup, name, type, encoded, so
                // cargs[2] in Linkage.site is the MethodType checked against the target.
                s0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", voidObjObjType(),  "" ), null);
            } catch (LinkageError err) { s0 = Linkage.keep(0, null, err); }
        }
        // invokeExact needs the exact static types of voidObjObjType, which is why both parameters
        // are declared Object. A cached error thrown by get() is caught here and rethrown
        // unchanged.
        try { ((CallSite)s0.get()).getTarget().invokeExact(obj, arg); }
        catch (Throwable t) { throw Linkage.rethrow(t); }
    }
    
    
    /**
     * Caches in slot 1 a handle to a static method of this class with the bootstrap shape from
     * lookupType. A lookup failure is mapped to a LinkageError and cached, so every later call
     * throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage s1 = Linkage.cells.get(1);
        if (s1 == null) {
            try {
                s1 = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    DocTypes.class, "", lookupType()), null);
            } catch (ReflectiveOperationException ex) {
                s1 = Linkage.keep(1, null, Linkage.failure(ex)); }
            catch (LinkageError err) { s1 = Linkage.keep(1, null, err); }
        }
        return (MethodHandle)s1.get();
    }
    
    
    /**
     * This is the bootstrap shape (Lookup, String, MethodType, String) returning Object, matching
     * the four arguments Linkage.site passes through invokeWithArguments.
     */
    private static MethodType lookupType() {
        return MethodType.methodType(
            Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, String.class
            }
        );
    }
    
    
    private static MethodType voidObjObjType() {
        return MethodType.methodType(
            void.class, new Class<?>[] {
                Object.class, Object.class
            }
        );
    }
    
    
    /**
     * Uses slot 2 with type (Object)String, turning the finished builder into the line to print.
     */
    private static String toText(Object obj) {
        Linkage s2 = Linkage.cells.get(2);
        if (s2 == null) {
            try {
                s2 = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringObjType(),  "" ), null);
            } catch (LinkageError err) { s2 = Linkage.keep(2, null, err); }
        }
        try { return (String)((CallSite)s2.get()).getTarget().invokeExact(obj); }
        catch (Throwable t) { throw Linkage.rethrow(t); }
    }
    
    
    private static MethodType stringObjType() {
        return MethodType.methodType(
            String.class, new Class<?>[] {
                Object.class
            }
        );
    }
    
    
    /**
     * Uses slot 3. It shares sbObjObjType with appendObject, but each has its own cell and its own
     * linked target.
     */
    private static StringBuilder appendString(Object sb, Object str) {
        Linkage s3 = Linkage.cells.get(3);
        if (s3 == null) {
            try {
                s3 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", sbObjObjType(),  "" ), null);
            } catch (LinkageError err) { s3 = Linkage.keep(3, null, err); }
        }
        try {
            return (StringBuilder)((CallSite)s3.get()).getTarget().invokeExact(sb, str); }
        catch (Throwable t) { throw Linkage.rethrow(t); }
    }
    
    
    private static MethodType sbObjObjType() {
        return MethodType.methodType(
            StringBuilder.class, new Class<?>[] {
                Object.class, Object.class
            }
        );
    }
    
    
    private static StringBuilder appendObject(Object sb, Object obj) {
        Linkage s4 = Linkage.cells.get(4);
        if (s4 == null) {
            try {
                s4 = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", sbObjObjType(),  "" ), null);
            } catch (LinkageError err) { s4 = Linkage.keep(4, null, err); }
        }
        try { return (StringBuilder)((CallSite)s4.get()).getTarget().invokeExact(sb, obj); }
        catch (Throwable t) { throw Linkage.rethrow(t); }
    }
    
    
    /**
     * Uses slot 5. The int parameter in sbObjIntType lets invokeExact pass the counter without
     * boxing.
     */
    private static StringBuilder appendIndex(Object sb, int idx) {
        Linkage s5 = Linkage.cells.get(5);
        if (s5 == null) {
            try {
                s5 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", sbObjIntType(),  "" ), null);
            } catch (LinkageError err) { s5 = Linkage.keep(5, null, err); }
        }
        try { return (StringBuilder)((CallSite)s5.get()).getTarget().invokeExact(sb, idx); }
        catch (Throwable t) { throw Linkage.rethrow(t); }
    }
    
    
    private static MethodType sbObjIntType() {
        return MethodType.methodType(
            StringBuilder.class, new Class<?>[] {
                Object.class, int.class
            }
        );
    }
    
    /**
     * Holds one write-once cell per linked item: 0 print, 1 bootstrap handle, 2 toText, 3
     * appendString, 4 appendObject and 5 appendIndex. A cell holds either a value or the error
     * from producing it.
     */
    private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells =
    new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    
    /**
     * compareAndSet from null means the first writer wins. The method returns whatever the slot
     * holds, possibly another thread's entry, so all callers agree on one result.
     */
    static Linkage keep(int i, Object v, LinkageError e) {
        cells.compareAndSet(i, null, new Linkage(v, e));
        return cells.get(i);
    }
    
    Object get() {
        if (error != null) throw error;
        return value;
    }
    
    /**
     * Checks that the bootstrap returned a CallSite whose target type equals cargs[2]. An Error
     * passes through unchanged; any other throwable is wrapped in a BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... cargs) {
        try {
            Object o = bsm.invokeWithArguments(cargs);
            if (!(o instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) o).getTarget().type().equals(cargs[2])) throw new WrongMethodTypeException();
            return o;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    static Object constant(MethodHandle bsm, Object... cargs) {
        try {
            if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Object o = bsm.invokeWithArguments(cargs);
            return MethodHandles.identity((Class<?>) cargs[2]).invoke(o);
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError. IllegalAccessException gives
     * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
        LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) e= new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
        e.initCause(ex.getCause() == null ? ex : ex.getCause());
        return e;
    }
    
    /**
     * The unchecked cast lets any Throwable, checked ones included, escape without wrapping. The
     * RuntimeException return type only allows callers to write throw rethrow(t); the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
    }
}
