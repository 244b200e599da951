package tv.fenlebex.library.managers.media.api.model.details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.core.Clock;
import tv.fenlebex.library.core.Logger;
import tv.fenlebex.library.managers.media.api.model.DeviceType;
import tv.fenlebex.library.managers.media.api.model.StreamProtocol;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.RestApiClient;

/**
 * Container for a single media stream.
 */
public class MediaResource implements Serializable {

	/**
	 * URI of a particular stream
	 */
	@SerializedName("src")
	String src;

	/**
	 * Name of provider of the particular stream
	 */
	@SerializedName("provider")
	String provider;

	/**
	 * Stack of protocols of the particular stream
	 */
	@SerializedName("protocolStack")
	String protocolStack;

	/**
	 * Describes location of a particular stream.
	 */
	@SerializedName("location")
	String location;

	/**
	 * List of allowed device types like stb, pc-web etc.
	 */
	@SerializedName("profiles")
	String profiles;

	/**
	 * List of streaming protocol capabilities
	 */
	@SerializedName("capabilities")
	String capabilities;

	@SerializedName("other")
	String other;

	@SerializedName("duration")
	int duration;

	@SerializedName("offset")
	int offset;

	@SerializedName("protocol")
	String protocol;

	@SerializedName("dialect")
	String dialect;

	@SerializedName("oTag")
	String oTag;

	@SerializedName("signOauth")
	boolean signOauth;

    /**
     * Keeps the unsigned src from the first refresh. Every later refresh then signs that original
     * URL rather than an already signed one.
     */
    private String resolvedUrl;
    /**
     * Compared with Clock.currentTimeMillis() and printed as a Date, so it is in milliseconds. It is zero until
     * a refresh succeeds, which makes the first call download.
     */
    private long tokenExpiry;

    /**
	 *
	 * @return url of the particular stream
     */
	public String getSrc() {
		return src;
	}

	public StreamProtocol getStreamProtocol() {
		return StreamProtocol.fromProtocolStack(protocolStack);
	}

	public String getProtocolStack() {
		return protocolStack;
	}

	public List<DeviceType> getDeviceTypes() {

		// This null differs from an empty list. An empty list comes back when every profile is
		// unknown.
		if (profiles == null) return null;

		// Splits on commas only and does not trim, so "stb, tablet" gives only STB because "
		// tablet" matches nothing.
		return DeviceType.fromTypeList(Arrays.asList(profiles.split(",")));
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * @return oauth tag of the resource
     **/
    public String getOTag() {
        return oTag;
    }

    /**
     *
     * @return whether url should be signed via oauth tag or not
     */
    public boolean isSignOauth() {
        return signOauth;
    }

    /**
     * True for a resource whose url is signed via oauth tag and whose signed url is missing or
     * no longer valid, i.e. when prepare() has to run before the url is played.
     */
    public boolean isPrepareRequired() {
        return signOauth && tokenExpiry <= Clock.currentTimeMillis();
    }

    /**
     * Downloads a freshly signed play url, unless the current one
     * is still valid.
     */
    public void prepare() {

        // While the token is still valid, no request is made and src stays unchanged.
        if (tokenExpiry > Clock.currentTimeMillis()) {
            Logger.debug("MediaResource", String.format("doOauthSign : no need to update token info, already valid till %s", new Date(tokenExpiry)));
            return;
        }

        try {

            // Must run before src is overwritten below, or the original URL would be lost.
            if (resolvedUrl == null) {
                resolvedUrl = src;
            }

            Logger.debug("MediaResource", "Downloading token play url");

            RestApiClient restClient = RestApiClient.getInstance();

            SignedUrl signedUrl = (SignedUrl) restClient.getCachedOnly(
                    SignedUrl.class,
                    resolvedUrl, null)
                    .getBody();

            // src changes before tokenExpiry is set. If expiresAt is null, unboxing throws after
            // src has already changed and leaves the expiry as it was.
            src = signedUrl.getUrl();
            Logger.debug("MediaResource", String.format("Real play url is %s (valid till %s)", src, new Date(signedUrl.getExpiresAt())));
            tokenExpiry = signedUrl.getExpiresAt();

        } catch (RestApiException e) {
            Logger.debug("MediaResource", "RestApiException: " + e.getMessage());
        } catch (Exception e) {
            Logger.debug("MediaResource", "Something generally went wrong: " + e.getMessage());

        }
    }

	@Override
	public String toString() {
		return String.format("MediaResource [src: %s, protocol: %s, profiles: %s, protocolStack: %s, oTag: %s]",
				src, protocol, profiles, protocolStack, oTag);
	}

	/**
	 * resolvedUrl and tokenExpiry are left out. equals and hashCode cover the same serialized
	 * fields and must be kept in step.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediaResource that = (MediaResource) o;

		org.apache.commons.lang3.builder.EqualsBuilder batchEquals = new org.apache.commons.lang3.builder.EqualsBuilder();
		batchEquals.append(duration, that.duration);
		batchEquals.append(offset, that.offset);
		batchEquals.append(signOauth, that.signOauth);
		batchEquals.append(src, that.src);
		batchEquals.append(provider, that.provider);
		batchEquals.append(protocolStack, that.protocolStack);
		batchEquals.append(location, that.location);
		batchEquals.append(profiles, that.profiles);
		batchEquals.append(capabilities, that.capabilities);
		batchEquals.append(other, that.other);
		batchEquals.append(protocol, that.protocol);
		batchEquals.append(dialect, that.dialect);
		batchEquals.append(oTag, that.oTag);

		return batchEquals.isEquals();
	}

	@Override
	public int hashCode() {
		org.apache.commons.lang3.builder.HashCodeBuilder hashCode = new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37);
		hashCode.append(src);
		hashCode.append(provider);
		hashCode.append(protocolStack);
		hashCode.append(location);
		hashCode.append(profiles);
		hashCode.append(capabilities);
		hashCode.append(other);
		hashCode.append(duration);
		hashCode.append(offset);
		hashCode.append(protocol);
		hashCode.append(dialect);
		hashCode.append(oTag);
		hashCode.append(signOauth);

		return hashCode.toHashCode();
	}

	public void setSrc(String src) {
		this.src = src;
	}

}
