/*
 * Shows an auto-rotating image banner whose entries come from the banner API. The constructor
 * inflates the layout and configures the banner, then requests data once. On success the same list
 * feeds both the banner's images and dataList, so a clicked position maps back to its bean and its
 * link. The hosting list resumes and pauses rotation through onBindViewHolder and onViewRecycled.
 */
package com.elralio.smarthome.ui.home.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.BannerDataBean;
import com.elralio.smarthome.support.api.bean.BannerListBean;
import com.elralio.smarthome.support.h5.CommonWebActivity;
import com.elralio.smarthome.support.image.GlideUtil;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HomeWidgetAdv extends FrameLayout implements IHomeWidget {

    private Banner banner;
    /**
     * Mirrors the list handed to the banner so click positions can index it; it starts empty, so a
     * click before data arrives is ignored by the size check.
     */
    private List<BannerDataBean> dataList = new ArrayList<>();

    public HomeWidgetAdv(@NonNull Context context) {
        super(context);
        init(context);
        // The request runs once per instance, from the constructor; later binds only restart
        // autoplay and never refetch.
        getDataNet();
    }

    private void init(Context context) {
        // With attachToRoot true the layout is added under this FrameLayout, and the returned view
        // is this widget itself.
        View contentView = LayoutInflater.from(context).inflate(R.layout.widget_home_adv, this, true);
        banner = contentView.findViewById(R.id.banner);
        //设置banner样式
        banner.setBannerStyle(1);
        //设置指示器位置
        banner.setIndicatorGravity(7);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置图片加载器
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // The banner passes back each element given to setImages, which are BannerDataBean
                // objects from the API, so the cast holds as long as only that list is set.
                BannerDataBean bean = (BannerDataBean) path;
                GlideUtil.loadIcon(context, bean.imageUrl, imageView);
            }
        });
        //设置点击监听
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Guards against a banner position outside the copied list; with no data yet
                // nothing happens.
                if (position < dataList.size()) {
                    BannerDataBean bean = dataList.get(position);
                    // Entries without a link still show but do nothing on click; otherwise a web
                    // page opens with the entry's name as its title.
                    if (!TextUtils.isEmpty(bean.url)) {
                        CommonWebActivity.start(getContext(), bean.name, bean.url);
                    }
                }
            }
        });
    }

    private void getDataNet() {
        AppApiUnit.getInstance().getBannerData(new CommonApiListener<BannerListBean>() {
            @Override
            public void onSuccess(BannerListBean data) {
                // A null slideshow list leaves the current data and banner as they were; failures
                // are ignored the same way.
                if (data.slideshows != null) {
                    // Replaced rather than appended so banner positions and list indexes stay
                    // aligned.
                    dataList.clear();
                    dataList.addAll(data.slideshows);
                    //添加数据
                    banner.setImages(data.slideshows);
                    // start() is needed after setImages for the banner to build its pages from the
                    // new images.
                    banner.start();
                }
            }

            @Override
            public void onFail(int errorCode, String errorInfo) {

            }
        });
    }

    @Override
    public void onBindViewHolder() {
        // Rotation runs only while the hosting list has this widget bound.
        banner.startAutoPlay();
    }

    @Override
    public void onViewRecycled() {
        banner.stopAutoPlay();
    }

}
