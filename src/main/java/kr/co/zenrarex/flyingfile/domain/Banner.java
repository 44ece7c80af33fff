package kr.co.zenrarex.flyingfile.domain;

/**
 * One banner of the Japanese start screen (ServerConnectUtil.getBannerInfo): the image to show and
 * the page a tap opens. getBannerInfo builds it from each "list" entry [index, image address,
 * link] of ad_banner/ad_japan_banner.php (it names item 1 "title").
 */
public class Banner {
	private String img_path = null;
	private String link = null;

	public Banner(String img_path, String link) {
		this.img_path = img_path;
		this.link = link;
	}

	/**
	 * Image address, loaded with Glide.
	 */
	public String getImg_path() {
		return img_path;
	}

	/**
	 * Address opened with ACTION_VIEW on a tap; null means the banner does nothing.
	 */
	public String getLink() {
		return link;
	}
}
