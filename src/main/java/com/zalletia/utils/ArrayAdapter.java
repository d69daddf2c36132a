package com.zalletia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 *  A generic, simplified adapter to bind a custom object list to a view.
 *
 *  <p><strong>Note:</strong> When using a ArrayAdapter in a  ListView, it's important to know 
 *  that the internal storage of the Adapter is not provided by a ListView, but rather by the Adapter itself. 
 *  Therefore, if you need to modify the data set after creating the Adapter, you need to update 
 *  the internal storage of the Adapter, rather than just modifying the data in the view. 
 *  Doing the latter will result in inconsistent information or possible exceptions.
 * @param <T> Custom class type
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

    protected ArrayList<T> mObjects;    
    protected LayoutInflater mInflater;
    
    protected final Object mLock = new Object();

    /**
     * An abstract simplified list Adapter
     * @param context Cur context
     * @param collection Construction collection 
     */
    public ArrayAdapter(Context context, ArrayList<T> collection) {
        // The given list is used directly, not copied, so outside changes show through. null
        // becomes an empty list.
        mObjects = collection == null ? new ArrayList<T>() : collection;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }

    @Override
    public int getCount(){
        return mObjects.size();
    }

    @Override
    public long getItemId(int position){
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public T getItem(int position){
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return mObjects.get(position);
    }

    /**
     * Adds the specified object at the end of the collection
     */
    public void add(T object){
            // None of the mutators call notifyDataSetChanged. Callers must do that after changing
            // the data.
            mObjects.add(object);
    }
    
    /**
     * Replace current storage
     * @param collection New list
     */
    public void replace(ArrayList<T> collection){
        // The new list is kept as given, not copied; null becomes an empty list.
        mObjects = collection == null ? new ArrayList<T>() : collection;
    }
    
    /**
     * Adds the specified objects at the end of the collection
     */
    public void addAll(T...objects){
            ArrayList<T> old = mObjects;
            // Appends in argument order; a null array throws NullPointerException.
            for(T object : objects) old.add(object);
            mObjects = old;
    }
    
    /**
     * @see android.widget.ArrayAdapter#addAll(Collection<? extends T>)
     * @param collection
     */
    public void addAll(Collection<? extends T> collection){
            mObjects.addAll(collection);
    }

    /**
     * Clear storage 
     */
    public void clear(){
            mObjects.clear();
    }
    
    /**
     * 完整获取数据列表
     */
    public final ArrayList<T> getAll(){
        // Returns the live list; changes to it change the adapter's data.
        return mObjects;
    }
    
}
