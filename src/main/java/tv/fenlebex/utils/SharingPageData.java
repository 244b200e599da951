/*
 * Parcelable pair of a content type and a page key, so a page reference can travel in Intents or
 * Bundles. The enum is written as its ordinal, with null as -1, and the Parcel constructor reads
 * both fields back in the same order.
 */
package tv.fenlebex.utils;

import android.os.Parcel;
import android.os.Parcelable;

import tv.fenlebex.library.managers.content.api.ContentType;

public class SharingPageData implements Parcelable {
	/**
	 * createFromParcel and newArray just delegate to readFromParcel and createArray.
	 */
	public static final Creator<SharingPageData> CREATOR = new Creator<SharingPageData>() {
		public SharingPageData createFromParcel(Parcel source) {
			return readFromParcel(source);
		}

		public SharingPageData[] newArray(int size) {
			return createArray(size);
		}

		public SharingPageData readFromParcel(Parcel source) {
			return new SharingPageData(source);
		}

		public SharingPageData[] createArray(int size) {
			return new SharingPageData[size];
		}
	};

	private ContentType pageType;
	private String pageKey;

	public SharingPageData(ContentType pageType, String pageKey) {
		this.pageType = pageType;
		this.pageKey = pageKey;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Ordinals tie the parcel to the enum's declaration order; writer and reader must share
		// the same ContentType ordering.
		dest.writeInt(this.pageType == null ? -1 : this.pageType.ordinal());
		dest.writeString(this.pageKey);
	}

	protected SharingPageData(Parcel p_in) {
		final int tmpPageType = p_in.readInt();
		// -1 maps back to null; any other value indexes values(), so 2 gives the third constant.
		this.pageType = tmpPageType == -1 ? null : ContentType.values()[tmpPageType];
		this.pageKey = p_in.readString();
	}

	public ContentType getPageType() {
		return pageType;
	}

	public String getPageKey() {
		return pageKey;
	}
}
