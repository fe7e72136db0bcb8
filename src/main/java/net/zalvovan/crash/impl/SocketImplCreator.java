/*
 * Makes socket implementations either from a wrapped factory, which is preferred when given, or by
 * instantiating a class, and wraps each one in MonitoredSocketImpl. canCreateSocketImpl probes by
 * building one throwaway instance. A class whose canonical name contains SocksSocketImpl is also
 * tried through its declared no-argument constructor, made accessible by reflection.
 */
package net.zalvovan.crash.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

final class SocketImplCreator implements SocketImplFactory
{
    private Class implClass = null;
    private SocketImplFactory mFactory = null;

    public SocketImplCreator(Class cls)
    {
        this.implClass = cls;
    }

    public SocketImplCreator(SocketImplFactory factory)
    {
        this.mFactory = factory;
    }

    public final boolean canCreateSocketImpl()
    {
        Object impl = null;
        Throwable failure = null;

        // The probe instance is discarded; only whether one could be made matters.
        try
        {
            if(mFactory != null)
            {
                impl = mFactory.createSocketImpl();
                failure = null;
            }
            else
            {
                impl = implClass.newInstance();
                failure = null;
            }
        }
        catch(InstantiationException e)
        {
            failure = e;
        }
        catch(IllegalAccessException e)
        {
            failure = e;
        }

        // A SocksSocketImpl class still counts as creatable after newInstance fails, because
        // createSocketImpl retries it through its declared constructor.
        if(impl == null || failure != null)
        {
            // When built from a factory, implClass is null, so a factory that returns null makes
            // this false.
            if(implClass == null || !implClass.getCanonicalName().contains("SocksSocketImpl"))
                return false;
        }

        return true;
    }

    @Override
    public final SocketImpl createSocketImpl()
    {
        Object impl = null;
        Throwable failure = null;

        if (mFactory != null)
        {
            impl = mFactory.createSocketImpl();

        } else
        {
            try
            {
                // A class that newInstance cannot build leaves impl null here, and both reflective
                // exceptions are ignored.
                impl = implClass.newInstance();
            }
            catch(InstantiationException e)
            {

            }
            catch(IllegalAccessException e)
            {

            }

            if(implClass != null)
            {
                // For a SocksSocketImpl class the declared constructor is tried whenever it
                // exists, even after newInstance succeeded, and its result replaces the earlier
                // one; if it throws, impl keeps what newInstance gave.
                if(implClass.getCanonicalName().contains("SocksSocketImpl"))
                {
                    try
                    {
                        Constructor constructor = implClass.getDeclaredConstructor();
                        if(constructor != null)
                        {
                            constructor.setAccessible(true);
                            try
                            {
                                impl = constructor.newInstance();
                            }
                            catch(InstantiationException e)
                            {
                                failure = e;
                            }
                            catch(IllegalAccessException e)
                            {
                                failure = e;
                            }
                            catch(IllegalArgumentException e)
                            {
                                failure = e;
                            }
                            catch(InvocationTargetException e2)
                            {
                                failure = e2;
                            }
                        }
                    }
                    catch(NoSuchMethodException e3)
                    {
                        failure = e3;
                    }
                }
            }
        }

        // Null, when no route produced an instance, is returned unwrapped.
        if(impl != null)
        {
            impl = new MonitoredSocketImpl((SocketImpl) impl);
        }
        return (SocketImpl) impl;
    }
}
