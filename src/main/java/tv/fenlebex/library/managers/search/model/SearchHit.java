/*
 * Wraps one search result of a single kind: the type field says which of program, product or
 * YouTube video is set, and the constructors leave the other two null. Each constructor pairs its
 * payload with the matching type, while Gson fills all four fields straight from the JSON keys.
 */
package tv.fenlebex.library.managers.search.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.store.api.model.Product;

/**
 * The search hit containing a {@link Program}, a {@link Product} or a {@link YouTubeVideo}.
 * 
 */
public class SearchHit implements Serializable {

	@SerializedName("type")
	private HitType type;
	@SerializedName("program")
	private Program program;
	@SerializedName("youtubeVideo")
	private YouTubeVideo youtubeVideo;
	@SerializedName("product")
	private Product product;

	/**
	 * A product hit is typed MOVIE, not a separate product kind.
	 */
	public SearchHit(Product product) {
		this.type = HitType.MOVIE;
		this.product = product;
	}

	public SearchHit(Program program) {
		this.type = HitType.PROGRAM;
		this.program = program;
	}

	public SearchHit(YouTubeVideo youtubeVideo) {
		this.type = HitType.YOUTUBE;
		this.youtubeVideo = youtubeVideo;
	}

	public HitType getType() {
		return type;
	}

	public Product getProduct() {
		return product;
	}

	public Program getProgram() {
		return program;
	}

	public YouTubeVideo getYoutubeVideo() {
		return youtubeVideo;
	}
}
