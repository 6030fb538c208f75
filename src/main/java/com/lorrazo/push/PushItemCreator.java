/*
 * Rebuilds a PushItem from a Parcel by reading fields in exactly the order PushItem.writeToParcel
 * writes them.
 */
package com.lorrazo.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本类仅仅为了实现Parcelable类而创建
 */
final class PushItemCreator implements Parcelable.Creator
{
    @Override
	public Object createFromParcel(Parcel source)
	{
		// Fields not in the parcel keep the defaults from the constructor.
		PushItem item = new PushItem();
		item.notifyId = source.readInt();
		item.group = source.readString();
		item.target = source.readString();
		item.title = source.readString();
		item.content = source.readString();
		item.pubDate = source.readString();
		item.uri = source.readString();
		item.receiptUri = source.readString();
		item.sound = source.readString();
		return item;
	}

    @Override
	public PushItem[] newArray(int size)
	{
		return new PushItem[size];
	}
}
