package cat.util;

import cat.types.Type;

/**thread relative functions.**/
public class ThreadUtil
{
    /**get the system root thread group.**/
    public static ThreadGroup getRootThreadGroup()
	{
        ThreadGroup cur,parent;

        // Walks up from the current thread's group until getParent returns null, which is the root
        // group.
        cur=java.lang.Thread.currentThread().getThreadGroup();

        while((parent=cur.getParent())!=null)
            cur=parent;

        return cur;
    }

    /**get a copy of the current thread list in the root thread group.**/
    public static Thread[] findAllThreads()
	{
        return findAllThreads(null);
    }

    /**get the current thread list in the giving thread group.
     * @param group the parent thread group,use root thread group by default.**/
    public static Thread[] findAllThreads(ThreadGroup group)
	{
        if(group==null)
            group=getRootThreadGroup();

        // activeCount is only an estimate. enumerate may fill fewer slots, so the array is trimmed
        // to the real count, and threads started in between can be missed.
        int ln=group.activeCount();
        Thread[] threads=new Thread[ln];
        int count=group.enumerate(threads);

        if(count!=ln)
        {
            Thread[] temp=new Thread[count];
            System.arraycopy(threads,0,temp,0,count);
            threads=temp;
        }

        return threads;
    }

    /**get a copy of the current thread group list in the root thread group.**/
    public static ThreadGroup[] findAllThreadGroups()
	{
        return findAllThreadGroups(null);
    }

    /**get the current thread group list in the giving thread group.
     * @param group the parent thread group,use root thread group by default.**/
    public static ThreadGroup[] findAllThreadGroups(ThreadGroup group)
	{
        if(group==null)
            group=getRootThreadGroup();

        // The same estimate-then-trim rule applies to groups; enumerate also walks nested
        // subgroups recursively.
        int ln=group.activeGroupCount();
        ThreadGroup[] groups=new ThreadGroup[ln];
        int count=group.enumerate(groups);

        if(count!=ln)
        {
            ThreadGroup[] temp=new ThreadGroup[count];
            System.arraycopy(groups,0,temp,0,count);
            groups=temp;
        }

        return groups;
    }

    /**get the thread with the giving name in the root thread group.
     * @param name the name of thread to be found.**/
    public static Thread findThread(String name)
	{
        return findThread(null,name);
    }

    /**get the thread with the giving name in the giving thread group.
     * @param group the parent thread group in which the thread locate.
     * @param name the name of thread to be found.**/
    public static Thread findThread(ThreadGroup group,String name)
	{
        if(group==null)
            group=getRootThreadGroup();

        Thread[] threads=findAllThreads(group);

        for(int i=0;i<threads.length;i++)
        {
            // Returns the first thread with that name in enumeration order. Names need not be
            // unique, and Type.objectEquals is used for the comparison.
            if(Type.objectEquals(threads[i].getName(),name))
                return threads[i];
        }

        return null;
    }

    /**get the thread with the giving hashcode in the root thread group.
     * @param hash the hashcode of thread to be found.**/
    public static Thread findThread(int hash)
	{
        return findThread(null,hash);
    }

    /**get the thread with the giving hashcode in the giving thread group.
     * @param group the parent thread group in which the thread locate.
     * @param hash the hashcode of thread to be found.**/
    public static Thread findThread(ThreadGroup group,int hash)
	{
        if(group==null)
            group=getRootThreadGroup();

        Thread[] threads=findAllThreads(group);

        for(int i=0;i<threads.length;i++)
        {
            // Hash codes are not unique, so the first match found is returned.
            if(threads[i].hashCode()==hash)
                return threads[i];
        }

        return null;
    }

    /**get the thread group with the giving name in the root thread group.
     * @param name the name of thread group to be found.**/
    public static ThreadGroup findThreadGroup(String name)
	{
        return findThreadGroup(null,name);
    }

    /**get the thread group with the giving name in the giving thread group.
     * @param group the parent thread group in which the group locate.
     * @param name the name of thread group to be found.**/
    public static ThreadGroup findThreadGroup(ThreadGroup group,String name)
	{
        if(group==null)
            group=getRootThreadGroup();

        ThreadGroup[] groups=findAllThreadGroups(group);

        for(int i=0;i<groups.length;i++)
        {
            if(Type.objectEquals(groups[i].getName(),name))
                return groups[i];
        }

        return null;
    }

    /**get the thread group with the giving hashcode in the root thread group.
     * @param hash the hashcode of thread group to be found.**/
    public static ThreadGroup findThreadGroup(int hash)
	{
        return findThreadGroup(null,hash);
    }

    /**get the thread group with the giving hashcode in the giving thread group.
     * @param group the parent thread group in which the group locate.
     * @param hash the hashcode of thread group to be found.**/
    public static ThreadGroup findThreadGroup(ThreadGroup group,int hash)
	{
        if(group==null)
            group=getRootThreadGroup();

        ThreadGroup[] groups=findAllThreadGroups(group);

        for(int i=0;i<groups.length;i++)
        {
            if(groups[i].hashCode()==hash)
                return groups[i];
        }

        return null;
    }

    /**get the inforamtion of threads in the root thread group.**/
    public static String getThreadInfo()
	{
        return getThreadInfo(null);
    }

    /**get the inforamtion of threads in the giving thread group.
     * @param group the parent thread group,use root thread group by default.**/
    public static String getThreadInfo(ThreadGroup group)
	{
        if(group==null)
            group=getRootThreadGroup();

        StringBuffer text=new StringBuffer();

        getThreadInfo(text,group,0);

        return text.toString();
    }

    private static void getThreadInfo(StringBuffer text,ThreadGroup group,int level)
	{
        // Strings.join("\t",level) builds the indent; each nested group adds one tab.
        String head=Strings.join("\t",level);
        Thread[] threads;
        ThreadGroup[] groups;
        int ln_threads,ln_groups;
        int count;

        text.append(head);
        ln_threads=group.activeCount();
        ln_groups=group.activeGroupCount();
        text.append(group+"(hash:"+group.hashCode()+")"+" active:"+ln_threads+"/"+ln_groups);
        text.append("\r\n");

        head=head+"\t";

        threads=new Thread[ln_threads];
        // Non-recursive enumerate lists only the group's direct threads; subgroups are handled by
        // the recursive call below.
        count=group.enumerate(threads,false);

        for(int i=0;i<count;i++)
        {
            text.append(head+(i+1)+"."+threads[i]+"(hash:"+threads[i].hashCode()+")");
            text.append("\r\n");
        }

        // The array is sized from activeGroupCount, which counts all nested groups. Only the first
        // count slots are read, and those are direct children.
        groups=new ThreadGroup[ln_groups];
        count=group.enumerate(groups,false);

        for(int i=0;i<count;i++)
        {
            getThreadInfo(text,groups[i],level+1);
        }
    }
}
