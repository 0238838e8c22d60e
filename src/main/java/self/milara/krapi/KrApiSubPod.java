/*
 * Holds one sub-result's text forms (pretty, pprint, html, latex), an image URL and a flag saying
 * whether html should be rendered, all filled from a JSON object by fillFromRemoteData. The with*
 * checks let callers pick which of these forms are present.
 */
package self.milara.krapi;

import org.json.JSONException;
import org.json.JSONObject;

public class KrApiSubPod {
	private String pretty = null, pprint = null,
			html = null, latex = null;

	private String imgUrl = null;

	private boolean renderHtml = false;

	public String getPretty() {
		return pretty;
	}
	
	public String getPPrint() {
		return pprint;
	}
	
	public String getLatex() {
		return latex;
	}


	public void setPretty(String pretty) {
		this.pretty = pretty;
	}

	public void setPPrint(String pprint) {
		this.pprint = pprint;
	}

	public void setLatex(String latex) {
		this.latex = latex;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	/**
	 * Fill KrApiSubPod from received data, skipping missing fields
	 * @param subPodData
	 */
	public void fillFromRemoteData(JSONObject subPodData) {
		// Each key is read in its own try, so a missing key leaves only that field at its previous
		// value and the rest still load.
		try {
			setPretty(subPodData.getString("pretty"));
		} catch (JSONException e) {
			
		}

		try {
			setPPrint(subPodData.getString("pprint"));
		} catch (JSONException e) {
			
		}

		try {
			// The html field is read from the "android" key.
			setHtml(subPodData.getString("android"));
		} catch (JSONException e) {
			
		}
		try {
			setLatex(subPodData.getString("latex"));
		} catch(JSONException e) {
			
		}
		
		try {
			setRenderHtml(subPodData.getBoolean("is_html"));
		} catch (JSONException e) {
			
		}

		try {
			setImgUrl(subPodData.getString("img"));
		} catch (JSONException e) {
			
		}
		
	}

	public boolean withPretty() {
		return pretty != null && !pretty.equals("");
	}
	
	public boolean withPPrint() {
		return pprint != null && !pprint.equals("");
	}
	
	public boolean withHtml() {
		return html != null && !html.equals("");
	}

	public boolean withRenderHtml() {
		return renderHtml;
	}
	
	public String getHtml() {
		return html;
	}

	public void setRenderHtml(boolean renderHtml) {
		this.renderHtml = renderHtml;
	}
	
	/**
	 * Unlike the text checks, an empty URL string counts as present here.
	 */
	public boolean withImg() {
	    return imgUrl != null;
	}
	
	public void setImgUrl(String img) {
		this.imgUrl = img;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}

	public boolean withLatex() {
		return latex != null && !latex.equals("");
	}
}
