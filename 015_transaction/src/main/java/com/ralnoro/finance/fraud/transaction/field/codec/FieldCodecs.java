/*
 * Turns a format specification such as "F8.2" or "$CHAR10.", plus a byte offset, into a FieldCodec
 * and keeps one shared instance per spec-and-offset pair. When the class loads, each class named
 * in the space-separated class list is loaded and entered in a map under its upper-cased simple
 * name and any ALIASES strings; the list comes from a system property or a built-in default. get
 * first checks the cache. On a miss, the name parser splits the spec into a codec name, a width
 * and a decimal count, and the class-level create builds the codec by reflection, preferring
 * static get factories over constructors.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FieldCodecs
{
    /**
     * Keys are the spec text, then '@', then the offset, so the same spec at two offsets yields
     * two codecs.
     */
    private static final ConcurrentHashMap<String, FieldCodec>     cache     =
                                                                                     new ConcurrentHashMap<String, FieldCodec>();
    /**
     * Static fields initialize in declaration order, so this and logger must stay above classMap,
     * whose init reads the list and may log.
     */
    private static final String                                    classList =
                                                                                     System.getProperty (FieldCodecs.class.getName () + ".classList",
                                                                                                         constructDefaultClassList ());
    private static final Logger                                    logger    =
                                                                                     Logger.getLogger (FieldCodecs.class);
    private static final HashMap<String, Class<FieldCodec>>        classMap  = init ();


    /**
     * Returns null when clazz has no constructor with exactly these parameter types, which create
     * takes as its cue to try the next form; getDeclaredConstructor also finds package-private
     * constructors. Other reflection failures are logged and also yield null. An exception thrown
     * by the constructor itself is unwrapped and rethrown, with checked ones wrapped in
     * IllegalArgumentException.
     */
    private static FieldCodec construct (Class<FieldCodec> clazz,
                                         Class<?>[] params,
                                         Object[] args)
    {
        try
        {
            Constructor<FieldCodec> c = clazz.getDeclaredConstructor (params);
            assert c.getExceptionTypes ().length == 0;
            return c.newInstance (args);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
        catch (SecurityException e)
        {
            logger.error (clazz, e);
        }
        catch (InstantiationException e)
        {
            logger.error (clazz, e);
        }
        catch (IllegalAccessException e)
        {
            logger.error (clazz, e);
        }
        catch (IllegalArgumentException e)
        {
            logger.error (clazz, e);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException ();
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            else if (t instanceof Error)
            {
                throw (Error) t;
            }
            else
            {
                assert false;
                throw new IllegalArgumentException (e);
            }
        }
        return null;
    }


    /**
     * Joins fully qualified names with single spaces, the separator init splits on; element 0 is
     * read unconditionally, so the array must not be empty.
     */
    private static String constructDefaultClassList ()
    {
        Class<FieldCodec>[] classes =
                                       new Class[] { CHAR.class, E.class, F.class, Z.class, L.class, IEEE.class, RB.class, S370FIB.class,
                S370FIBU.class, S370FRB.class, TIME.class, UTF8X.class, YYMMN.class, YYMMDD.class, YYMMDDN.class };

        StringBuilder sb = new StringBuilder ();
        sb.append (classes[0].getName ());
        int e = classes.length;
        for (int i = 1; i < e; ++i)
        {
            sb.append (" ");
            sb.append (classes[i].getName ());
        }
        return sb.toString ();
    }


    /**
     * Tries four forms in order and returns the first non-null result: static get(offset, w, d),
     * static get(offset, w) only when d is 0, constructor (offset, w, d), then constructor
     * (offset, w) only when d is 0. A class offering both a factory and a constructor is therefore
     * built through the factory. With d non-zero and no three-int form, the result is null and the
     * caller reports the spec as unsupported.
     */
    private static FieldCodec create (Class<FieldCodec> clazz,
                                      int offset,
                                      int w,
                                      int d)
    {
        FieldCodec rv = invoke (clazz, "get", new Class<?>[] { int.class, int.class, int.class }, new Object[] { offset, w, d });
        if (rv != null)
        {
            return rv;
        }
        if (d == 0)
        {
            rv = invoke (clazz, "get", new Class<?>[] { int.class, int.class }, new Object[] { offset, w });
            if (rv != null)
            {
                return rv;
            }
        }
        rv = construct (clazz, new Class<?>[] { int.class, int.class, int.class }, new Object[] { offset, w, d });
        if (rv == null && d == 0)
        {
            rv = construct (clazz, new Class<?>[] { int.class, int.class }, new Object[] { offset, w });
            assert rv != null : clazz;
        }
        return rv;
    }


    /**
     * Trace: "$F8.2" loses the '$' to become "F8.2"; the single dot at index 2 gives d=2, and the
     * backward scan stops at 'F', giving w=8 and name "F". A trailing dot, as in "CHAR10.", gives
     * d=0. No dot, a dot at index 0, two dots, no digits before the dot ("F.2") or only digits
     * before it all leave codecNm null and end in the exception below.
     */
    private static FieldCodec create (int offset,
                                      String name)
    {
        String s = name;
        if (s.startsWith ("$"))
        {
            s = s.substring (1);
        }
        int dot = s.lastIndexOf ('.');
        if (dot > 0 && s.indexOf ('.') == dot)
        {
            int len = s.length ();
            String codecNm = null;
            int w = 0;
            // A non-numeric suffix such as "F8.x" makes parseInt throw
            // java.lang.NumberFormatException instead of the FieldCodecException below.
            int d = dot < len - 1 ? Integer.parseInt (s.substring (dot + 1)) : 0;

            for (int i = dot - 1; i >= 0; --i)
            {
                if (!Character.isDigit (s.charAt (i)))
                {
                    if (i + 1 < dot)
                    {
                        w = Integer.parseInt (s.substring (i + 1, dot));
                        codecNm = s.substring (0, i + 1);
                    }
                    break;
                }
            }
            if (codecNm != null)
            {
                // Only simple names match case-insensitively, since init upper-cases those but
                // stores aliases exactly as declared.
                Class<FieldCodec> c = classMap.get (codecNm.toUpperCase ());
                if (c != null)
                {
                    FieldCodec rv = create (c, offset, w, d);
                    if (rv != null)
                    {
                        return rv;
                    }
                }
            }
        }
        throw new FieldCodecException ("Unsupported format specification: " + name);
    }


    /**
     * Two threads that miss together may both build a codec, but putIfAbsent keeps the first one
     * stored and both return it. A spec that fails throws before anything is cached, so it is
     * parsed again on every call.
     */
    public static FieldCodec get (int offset,
                                  String codec)
    {
        String key = (codec + '@') + offset;
        FieldCodec rv = cache.get (key);
        if (rv == null)
        {
            rv = create (offset, codec);
            FieldCodec prev = cache.putIfAbsent (key, rv);
            if (prev != null)
            {
                rv = prev;
            }
        }
        return rv;
    }


    @SuppressWarnings("unchecked")
    private static HashMap<String, Class<FieldCodec>> init ()
    {
        String[] list = classList.split (" ");
        HashMap<String, Class<FieldCodec>> rv = new HashMap<String, Class<FieldCodec>> (list.length << 1);
        // Declared outside the try so the catch blocks can name the class that failed.
        String nm = "";
        for (String elt : list)
        {
            nm = elt;
            try
            {
                Class<FieldCodec> c = (Class<FieldCodec>) Class.forName (nm);
                // The simple name is registered before the alias lookup, so a class without
                // ALIASES is still reachable by name when getDeclaredField throws
                // NoSuchFieldException.
                rv.put (c.getSimpleName ().toUpperCase (), c);
                Field f = c.getDeclaredField ("ALIASES");
                if (f != null)
                {
                    // f.get(null) reads a static field; a later class with a clashing name or
                    // alias replaces the earlier map entry.
                    for (String alias : (String[]) f.get (null))
                    {
                        rv.put (alias, c);
                    }
                }
            }
            catch (NoSuchFieldException e)
            {
                // Continue
            }
            catch (SecurityException e)
            {
                logger.error (nm + '.' + "ALIASES", e);
            }
            catch (IllegalArgumentException e)
            {
                logger.error (nm + '.' + "ALIASES", e);
            }
            catch (IllegalAccessException e)
            {
                logger.error (nm + '.' + "ALIASES", e);
            }
            catch (ClassNotFoundException e)
            {
                // An unloadable listed class escapes the static initializer, so FieldCodecs itself
                // fails to initialize.
                throw new FieldCodecException (nm, e);
            }
        }
        return rv;
    }


    /**
     * Mirrors construct for a method: it looks among the class's own declared methods for one with
     * exactly these parameter types and calls it with a null receiver, so the method must be
     * static. An absent method yields null, and failures are handled as in construct.
     */
    private static FieldCodec invoke (Class<FieldCodec> clazz,
                                      String method,
                                      Class<?>[] params,
                                      Object[] args)
    {
        try
        {
            Method m = clazz.getDeclaredMethod (method, params);
            assert m.getExceptionTypes ().length == 0;
            return (FieldCodec) m.invoke (null, args);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
        catch (SecurityException e)
        {
            logger.error (clazz, e);
        }
        catch (IllegalAccessException e)
        {
            logger.error (clazz, e);
        }
        catch (IllegalArgumentException e)
        {
            logger.error (clazz, e);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException ();
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            else if (t instanceof Error)
            {
                throw (Error) t;
            }
            else
            {
                assert false;
                throw new IllegalArgumentException (e);
            }
        }
        return null;
    }
}
