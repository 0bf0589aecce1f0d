package com.dorvator.floatingcontrol.service;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;

/**
 * 광고 전용 클래스
 */
public final class AdManager {

	private CaulyAdView adView; // caulyAd 뷰 클래스
	private CaulyInterstitialAd interstitialAd; // caulyAd 중간광고 뷰 클래스
	private Context context; // 생성자에서 Activity 를 품고 있음
	private String adKey; // caulyAd API 에서 사용할 광고 고유 아이디

	/*
	 * 생성자
	 */
	public AdManager(Context context, String cpid) {
		this.context = context;
		this.adKey = cpid;
		adView = null;
		interstitialAd = null;
	}

	/*
	 * caulyAd 초기화
	 */
	public final void initializeAds(String effect, String gender, boolean interstitial) {
		// Ad 환경정보를 설정한다.
		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(adKey) // 애드 키를 필수로 셋팅한다.
				.effect(effect) // 애드 이펙트를 지정한다.
				.reloadInterval(20) // 애드 인터벌을 지정한다.(20sec)
				.gps("auto") // "auto" - SDK 내부에서 위치를 구한다.
				.gender(gender) // 사용자 성별
				.allowcall(true) // true : 전화걸기 허용, false : 전화걸기 사용 안하고 광고클릭시 인앱브라우져 실행
				.enableDefaultBannerAd(false) // 데이터 통신이 되지 않는 경우, 오류로 실패수신을 받는 경우의 실패 배너대체 설정
				.build();

		// CaulyAdView
		adView = new CaulyAdView(context);
		adView.setAdInfo(adInfo);
		// The context must implement CaulyAdViewListener, or this cast throws ClassCastException.
		adView.setAdViewListener((CaulyAdViewListener) context);

		// 전면 광고
		if (interstitial == true) {
			CaulyAdInfo interstitialAdInfo = new CaulyAdInfoBuilder(adKey).build();
			interstitialAd = new CaulyInterstitialAd();
			interstitialAd.setAdInfo(interstitialAdInfo);
			// The interstitial path needs a context that is both an Activity and a
			// CaulyInterstitialAdListener. Loading starts as soon as the ad is created.
			interstitialAd.setInterstialAdListener((CaulyInterstitialAdListener) context);
			interstitialAd.requestInterstitialAd((Activity) context);
		}
	}

	/**
	 * This is true only after initializeAds has run, because the constructor leaves adView null.
	 */
	public final boolean isAdInitialized() {
		if (adView != null) {
			return true;
		} else {
			return false;
		}
	}

	public final CaulyAdView getAdLayout() {
		if (adView != null) {
			// A view may have only one parent. Detaching it lets callers add the same banner to a
			// new layout without addView throwing.
			if (adView.getParent() != null) {
				((ViewGroup) adView.getParent()).removeView(adView);
			}
		}
		return adView;
	}

	/*
	 * 전면 광고 중지
	 */
	public final void stopAds() {
		if (interstitialAd != null) {
			interstitialAd.cancel();
		}
	}
	
	public final void reloadBannerAd() {
		if (adView != null) {
			adView.reload();
		}
	}
	
	public final void reRequestInterstitialAd() {
		// interstitialAd exists only when initializeAds was called with interstitial set to true.
		// Otherwise this does nothing.
		if (interstitialAd != null && context != null) {
			interstitialAd.requestInterstitialAd((Activity) context);
		}
	}
}
