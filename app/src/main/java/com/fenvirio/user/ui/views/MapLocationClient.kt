/*
 * Drives the AMap "my location" layer and draws markers on the same map. init configures the map
 * and registers a LocationSource. The map's activate call then builds a single-shot, high-accuracy
 * location client, and deactivate stops and discards it. Each fix goes first to the
 * getAMapLocation callback. Only when errorCode is 0 and a listener is held is it also pushed to
 * the blue dot and copied into BaseUtils as latitude, longitude and place name. location() and
 * addMarkers() draw on the map that init stored.
 */
package com.fenvirio.user.ui.views

import android.content.Context
import android.graphics.Color

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.fenvirio.user.R
import com.fenvirio.user.utils.BaseUtils

/**
 * Wraps the AMap location layer. Call init first: location() and addMarkers() dereference the map
 * it stores; startLocation() and onDestroy() act on the client of the current activation, if any.
 */
class MapLocationClient(val context: Context, private val location: getAMapLocation) {

    /**
     * Set only by init; location() and addMarkers() dereference it with !!, so calling either
     * before init throws a NullPointerException.
     */
    private var aMap: AMap? = null
    /**
     * Listener handed over by the map on activate and cleared on deactivate; while it is null,
     * fixes still reach the callback but skip the blue dot and the BaseUtils fields.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    private var mLocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null

    fun init(mapView: MapView) {

        aMap = mapView.map

        aMap!!.let {
            //地图显示的比例尺
            it.moveCamera(CameraUpdateFactory.zoomTo(16f))

            // Location updates flow only through this source, so the client lifecycle is tied to
            // the map's activate and deactivate calls.
            it.setLocationSource(object : LocationSource {
                override fun deactivate() {
                    mListener = null
                    // Nulling the field after destroying it matters because setActivate builds a
                    // new client only when this field is null.
                    if (mLocationClient != null) {
                        mLocationClient?.stopLocation()
                        mLocationClient?.onDestroy()
                        mLocationClient = null
                    }
                }

                override fun activate(listener: LocationSource.OnLocationChangedListener?) {
                    setActivate(listener)

                }
            })// 设置定位监听

            // The layer is enabled here and enabled again after the style is applied below.
            it.isMyLocationEnabled = true

            // The 2000 ms interval belongs to the blue-dot style; the client built in setActivate
            // is set to single-shot, so it still produces one fix per start.
            val myLocationStyle = MyLocationStyle()
            //初始化定位蓝点样式类
            //连续定位的时间间隔，单位毫秒
            myLocationStyle.interval(2000)

            //设置定位蓝点的图标
            myLocationStyle.myLocationIcon(
                BitmapDescriptorFactory
                    .fromResource(R.mipmap.icon_location)
            )
            //自定义精度范围的圆形边框颜色
            myLocationStyle.strokeColor(Color.argb(25, 51, 133, 255))
            //设置圆形的填充颜色
            myLocationStyle.radiusFillColor(Color.argb(25, 51, 133, 255))

            //设置定位蓝点的Style
            it.setMyLocationStyle(myLocationStyle)
            //启用定位图层
            it.isMyLocationEnabled = true

            //定位蓝点模式
            myLocationStyle.myLocationType(0)
            //显示定位蓝点
            myLocationStyle.showMyLocation(true)
            // Applied a second time so that the type and showMyLocation values set after the first
            // call are passed to the map.
            it.setMyLocationStyle(myLocationStyle)
            //显示其它信息
            val uiSetting = it.uiSettings
            uiSetting.isZoomControlsEnabled = false
            uiSetting.isMyLocationButtonEnabled = false
            uiSetting.setLogoBottomMargin(-50)

        }
    }

    /**
     * 定位激活
     */
    private fun setActivate(listener: LocationSource.OnLocationChangedListener?) {
        // The listener is replaced even when a client already exists, so a repeated activation
        // swaps the listener without restarting location.
        mListener = listener
        // A client is built on activation unless one is running; deactivate destroys it.
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(context)
            mLocationOption = AMapLocationClientOption()
            //设置定位监听
            mLocationClient?.setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(aMapLocation: AMapLocation) {

                    // The callback sees every fix, failed ones included, before errorCode is
                    // checked, so implementers must check errorCode themselves.
                    location.AMapLocation(aMapLocation)
                    mListener?.let {
                        if (aMapLocation.errorCode == 0) {
                            //定位成功回调信息，设置相关消息
                            it.onLocationChanged(aMapLocation)//显示系统小蓝点
                            //获取纬度
                            BaseUtils.latitude = aMapLocation.latitude
                            //获取经度
                            BaseUtils.longitude = aMapLocation.longitude

                            // The area name is preferred; an empty aoiName falls back to poiName.
                            val locationName =
                                if (aMapLocation.aoiName
                                        .isNotEmpty()
                                ) aMapLocation.aoiName else aMapLocation.poiName

                            BaseUtils.userLocation = locationName

                        }
                    }
                }
            })

            //高精度模式
            mLocationOption?.locationMode =
                AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //单次定位
            mLocationOption?.isOnceLocation = true
            // With isOnceLocation set, each startLocation yields one fix; another fix needs
            // another startLocation call.
            mLocationClient?.setLocationOption(mLocationOption)

            startLocation()
        }
    }

    /**
     * Does nothing when no client exists, that is before the first activation or after deactivate.
     */
    fun startLocation() {
        //启动定位
        mLocationClient?.startLocation()
    }

    /**
     * address is "longitude,latitude": "116.40,39.90" splits to ["116.40","39.90"] and becomes
     * LatLng(39.90, 116.40). Fewer than two parts does nothing, parts after the second are
     * ignored, and non-numeric parts throw NumberFormatException.
     */
    fun location(address: String, addressBasic: String) {
        val location = address.split(",")
        if (location.size > 1) {
            // clear removes every marker on the map, including those from addMarkers, so only this
            // one marker remains.
            aMap!!.let { map ->
                map.clear()
                val latLng = LatLng(location[1].toDouble(), location[0].toDouble())
                // CameraPosition(target, zoom, tilt, bearing): zoom 18, tilt 30 degrees, bearing 0
                // so north stays up.
                val cameraUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(
                    CameraPosition(
                        LatLng(
                            location[1].toDouble(),
                            location[0].toDouble()
                        ), 18f, 30f, 0f
                    )
                )
                map.moveCamera(cameraUpdate)
                // The 0.5, 0.5 anchor centres the icon on the point instead of standing it on its
                // bottom edge.
                map.addMarker(
                    MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(latLng)
                        .title(addressBasic)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_location_other))

                )
            }
        }
    }


    //创建一个Marker
    fun addMarkers(latitude: Double, longitude: Double) {
        // The map is not cleared first, so markers pile up until location() clears them.
        val markerOptions = MarkerOptions()
        //设置Marker位置
        markerOptions.position(LatLng(latitude, longitude))
        //设置Marker标记
        markerOptions.title("marker")
        //设Marker可见
        markerOptions.visible(true)
        markerOptions.icon(
            BitmapDescriptorFactory.fromResource(
                R.mipmap.icon_marks
            )
        )
        //添加到地图上
        aMap!!.addMarker(markerOptions)
    }

    /**
     * Unlike deactivate, this leaves mLocationClient and mListener set after stopping and
     * destroying the client.
     */
    fun onDestroy(){
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
    }

    /**
     * Implemented by the owner to receive each raw AMapLocation, successful or not.
     */
    interface getAMapLocation{
        fun AMapLocation(aMapLocation: AMapLocation)
    }
}
