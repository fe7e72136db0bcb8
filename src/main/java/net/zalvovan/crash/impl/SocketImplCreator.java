package net.zalvovan.crash.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Every socket implementation this factory hands out is wrapped in MonitoredSocketImpl. It gets
 * them either from a delegate factory or by instantiating a class reflectively, and only one of
 * the two fields is set.
 */
final class SocketImplCreator implements SocketImplFactory
{
    private Class cls_mImpl = null;
    private SocketImplFactory mFactory = null;

    public SocketImplCreator(Class cls)
    {
        this.cls_mImpl = cls;
    }

    public SocketImplCreator(SocketImplFactory factory)
    {
        this.mFactory = factory;
    }

    /**
     * Probes by building one instance and discarding it. A class whose canonical name contains
     * "SocksSocketImpl" still counts as creatable when newInstance fails, because createSocketImpl
     * retries it through its declared constructor.
     */
    public final boolean canCreateSocketImpl()
    {
        Object impl = null;
        Throwable t_instance = null;

        try
        {
            if(mFactory != null)
            {
                impl = mFactory.createSocketImpl();
                t_instance = null;
            }
            else
            {
                // Class.newInstance needs an accessible no-arg constructor; its checked failures
                // are caught rather than thrown.
                impl = cls_mImpl.newInstance();
                t_instance = null;
            }
        }
        catch(InstantiationException e)
        {
            t_instance = e;
        }
        catch(IllegalAccessException e)
        {
            t_instance = e;
        }

        if(impl == null || t_instance != null)
        {
            // When built from a factory, cls_mImpl is null, so a factory that returns null makes
            // this false.
            if(cls_mImpl == null || !cls_mImpl.getCanonicalName().contains("SocksSocketImpl"))
                return false;
        }

        return true;
    }

    @Override
    public final SocketImpl createSocketImpl()
    {
        Object impl = null;
        Throwable t_instance = null;

        if (mFactory != null)
        {
            impl = mFactory.createSocketImpl();

        } else
        {
            try
            {
                impl = cls_mImpl.newInstance();
            }
            catch(InstantiationException e)
            {

            }
            catch(IllegalAccessException e)
            {

            }

            // For the SOCKS class this runs even when the plain newInstance succeeded, and the new
            // instance replaces that one.
            if(cls_mImpl != null)
            {
                if(cls_mImpl.getCanonicalName().contains("SocksSocketImpl"))
                {
                    try
                    {
                        Constructor sockImpl = null;
                        sockImpl = cls_mImpl.getDeclaredConstructor();
                        if(sockImpl != null)
                        {
                            // Lets a non-public constructor be invoked.
                            sockImpl.setAccessible(true);
                            try
                            {
                                impl = sockImpl.newInstance();
                            }
                            catch(InstantiationException e)
                            {
                                t_instance = e;
                            }
                            catch(IllegalAccessException e)
                            {
                                t_instance = e;
                            }
                            catch(IllegalArgumentException e)
                            {
                                t_instance = e;
                            }
                            catch(InvocationTargetException e2)
                            {
                                t_instance = e2;
                            }
                        }
                    }
                    catch(NoSuchMethodException e3)
                    {
                        t_instance = e3;
                    }
                }
            }
        }

        // If every path failed, null is returned unwrapped.
        if(impl != null)
        {
            impl = new MonitoredSocketImpl((SocketImpl) impl);
        }
        return (SocketImpl) impl;
    }
}
