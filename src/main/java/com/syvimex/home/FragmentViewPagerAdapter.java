/*
 * Feeds a ViewPager from a list of Fragments and attaches each fragment's view to the pager
 * itself, instead of using a container id. It can also reorder pages through a persisted,
 * colon-separated id list. The constructor registers the adapter as both adapter and page-change
 * listener; in map mode it loads the stored string through setMapData, which parses it into
 * mapIds. getMapId turns a pager position into a list index, and the page lookups use it in map
 * mode. updateMapData and pluginChangeMapId build a new string, save it to SettingsStore and
 * reapply it. The pager redraws on notifyDataSetChanged because getItemPosition always returns
 * POSITION_NONE.
 */
package com.syvimex.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.usermanual.fra_user_manual_main;

import java.util.ArrayList;
import java.util.List;

public class FragmentViewPagerAdapter extends PagerAdapter implements
        ViewPager.OnPageChangeListener {

    /**
     * Shared with the caller, not copied, so removeAllFragments empties the caller's list too.
     * Null after removeAllFragments, when getCount reports 0.
     */
    private List<Fragment> fragments = null;
    private FragmentManager fragmentManager;
    private PageChangeListener pageListener;
    private FailureListener failureListener;
    private OHAViewPager viewPager;
    /**
     * Raw pager position last accepted by onPageSelected; a selection rejected as out of range
     * leaves it unchanged.
     */
    private int currentPageIndex = 0;
    /**
     * Mapped index of the last map-mode selection. Together with currentPageIndex it decides
     * whether reaching position 2 needs a refresh.
     */
    private int lastSelectedPage = 0;
    /**
     * Entry k holds the id for pager position k + mapIndexOffset; an empty list makes getMapId
     * return positions unchanged.
     */
    public ArrayList<Integer> mapIds = new ArrayList<>();
    /**
     * Last string given to setMapData, kept so that passing the same string again skips the
     * reparse and refresh.
     */
    String mapData = "";

    public FragmentViewPagerAdapter(FragmentManager fm,
                                    OHAViewPager viewPager, List<Fragment> fragments) {
        this.fragments = fragments;
        this.fragmentManager = fm;
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
        // Stored map data is applied only in map mode and only when non-empty; otherwise mapIds
        // stays empty.
        if (AppConfig.mapModeEnabled) {
            if(SettingsStore.devManagerMapData.length() > 0) {
                AppLog.debug("fraViewPager:SetDevManagerMapDataList before cp 0:" + SettingsStore.devManagerMapData);
                setMapData(SettingsStore.devManagerMapData);
            }
        }
    }

    public int getCurrentMapId(){
        return (getMapId(currentPageIndex));
    }
    public FragmentOhaWebCtrl getCurrentWebCtrl() {
        int nPageIndex=currentPageIndex;
        if (AppConfig.mapModeEnabled)
            nPageIndex=getMapId(nPageIndex);
        if(nPageIndex>=fragments.size())
            return null;
        AppLog.debug("fraViewPager:getCurrentPageWebView"+nPageIndex);
        // The full class name must match exactly, so a subclass of FragmentOhaWebCtrl at this
        // index yields null, as does an index past the list.
        if(fragments.get(nPageIndex).getClass().getName().equals("com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl"))
            return (FragmentOhaWebCtrl)fragments.get(nPageIndex);
        else
            return null;
    }

    /**
     * Each fragment is removed in its own committed transaction, and those commits run
     * asynchronously. setFragments must be called before pages are instantiated or selected again,
     * since those paths read the list without a null check.
     */
    public void removeAllFragments() {
        if (this.fragments != null) {
            for (Fragment fragment : this.fragments) {
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            this.fragments.clear();
            this.fragments = null;
        }
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the pager to pick up the new
     * pages.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    public void setPageChangeListener(PageChangeListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setFailureListener(FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (this.fragments != null) {
            AppLog.debug("fraViewPager:destroyItem:" + String.valueOf(position));
            if (AppConfig.mapModeEnabled) {
                position = getMapId(position);
                AppLog.debug("fraViewPager:destroyItem cp2:" + String.valueOf(position));
            }
            if (this.fragments.size() > position) {
                container.removeView(this.fragments.get(position).getView());
            } else if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    @Override
    public int getCount() {
        if (this.fragments != null) {
            return this.fragments.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        AppLog.debug("fraViewPager:getItemPosition"+ "-2");
        return POSITION_NONE;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLog.debug("fraViewPager:instantiateItem cp1 :" + String.valueOf(position));
        if (AppConfig.mapModeEnabled){
            int nPosi=position;
            position = getMapId(position);
            AppLog.debug("fraViewPager:instantiateItem cp2 :" + String.valueOf(nPosi)+":"+String.valueOf(position));
         }
        // A mapped position past the list falls back to an empty placeholder view instead of
        // throwing.
        if(position>=fragments.size()) {
            Log.e("fragment", "FragmentViewPagerAdapter instantiateItem Exception" + " position=" + position + " ;fragments.size():"+fragments.size());
            View placeholder = new View(container.getContext());
            container.addView(placeholder);
            return placeholder;
        }
        Fragment fragment = this.fragments.get(position);
        // A fragment not yet added is added without a container id and tagged with its simple
        // class name, so two pages of one class share a tag. executePendingTransactions runs the
        // add now, so getView below already sees the created view.
        if (!fragment.isAdded()) {
            try {
                FragmentTransaction transaction = this.fragmentManager
                        .beginTransaction();
                transaction
                        .add(fragment, fragment.getClass().getSimpleName());
                transaction.commit();
                this.fragmentManager.executePendingTransactions();
            } catch (Exception ex) {
                Log.e("fragment", "FragmentViewPagerAdapter instantiateItem Exception"+ ex.toString()+" page:"+position);
                this.failureListener.onInstantiateFailed(position);
                try {
                    throw (ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A view that already has a parent is left in place, since adding it a second time would
        // throw.
        if (fragment.getView() != null) {
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
        }
        return fragment.getView();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        if(pageListener!=null)
            this.pageListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(pageListener!=null)
            this.pageListener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageSelected(final int i) {
        AppLog.debug("fraViewPager:onPageSelected :" + String.valueOf(i)+";currentPageIndex="+currentPageIndex);
        int nPrePageId = getMapId(currentPageIndex);
        int nSelPageId= getMapId(i);
        // A selection past the list returns before anything changes, leaving currentPageIndex and
        // lastSelectedPage as they were.
        if (AppConfig.mapModeEnabled) {
            if (fragments.size() < nSelPageId + 1)
                return;
        }else{
            if (fragments.size() < i + 1)
                return;
        }
        AppLog.debug("fraViewPager:onPageSelected onPause:"+String.valueOf(nPrePageId));
        // onPause and onResume are called on the fragments directly, outside FragmentManager,
        // while both pages stay added.
        if (nPrePageId < fragments.size())
            fragments.get(nPrePageId).onPause();

        AppLog.debug("fraViewPager:onPageSelected:"+String.valueOf(i)+":"+String.valueOf(nSelPageId));
        Fragment fragment = this.fragments.get(nSelPageId);

        if (fragment.isAdded()) {
            fragment.onResume();
        }
        String name = fragment.getClass().getSimpleName();
        // The handler is replaced on every selection. Every method except swift is empty or
        // returns null, and swift hands off to viewPager.startSwipe. Names are compared by simple
        // class name, so a subclass does not match.
        if (name.compareTo("FragmentOhaWebCtrl") == 0) {
            FragmentOhaWebCtrl webCtrlFragment = ((FragmentOhaWebCtrl) fragment);
            webCtrlFragment.setCallback(new CommandHandler() {

                @Override
                public void writeBytes(int length, byte[] writeSTX) {
                }

                @Override
                public String runCommand(String value) {
                    return null;
                }

                @Override
                public String readValue(int timeout, byte stx, byte etx, int maxReadCount) {
                    return null;
                }

                @Override
                public void sendTest(String value) {
                }

                @Override
                public void stopPolling() {
                }

                @Override
                public void swift() {
                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "FragmentViewPagerAdapter.onSwift()");

                    viewPager.startSwipe();
                }
            });
        }
        if (name.compareTo("fra_user_manual_main") == 0) {
            fra_user_manual_main manFragment = ((fra_user_manual_main) fragment);
            manFragment.setJsBridge(new CommandHandler() {

                @Override
                public void writeBytes(int length, byte[] writeSTX) {
                }

                @Override
                public String runCommand(String value) {
                    return null;
                }

                @Override
                public String readValue(int timeout, byte stx, byte etx, int maxReadCount) {
                    return null;
                }

                @Override
                public void sendTest(String value) {
                }

                @Override
                public void stopPolling() {
                }

                @Override
                public void swift() {
                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "FragmentViewPagerAdapter.onSwift()");
                    viewPager.startSwipe();
                }
            });
        }
        // Listeners receive the raw position i, not the mapped index.
        if (pageListener != null)
            pageListener.onPageSelected(i);
        if (AppConfig.mapModeEnabled) {
            if (!AppConfig.deferNotify) {
                AppLog.debug("fraViewPager:onPageSelected notifyDataSetChanged:cp1:" + String.valueOf(lastSelectedPage)
                        +";nSelPageId="+ String.valueOf(nSelPageId)
                        +"currentPageIndex="+ String.valueOf(currentPageIndex)
                        +"i="+ String.valueOf(i));
                // Position 2 is the first remapped position when mapIndexOffset is 2. Going from
                // position 1 to 2 refreshes, because currentPageIndex differs from i. A repeat
                // call for 2 with the same mapped index does not refresh. The refresh is posted
                // 200 ms later on the pager instead of running inside this callback.
                if(i==2){
                    if((lastSelectedPage != nSelPageId)||(currentPageIndex != i)) {
                        AppLog.debug("fraViewPager:onPageSelected notifyDataSetChanged:" + String.valueOf(lastSelectedPage)
                                + ";nSelPageId=" + String.valueOf(nSelPageId)
                                + "currentPageIndex=" + String.valueOf(currentPageIndex)
                                + "i=" + String.valueOf(i));
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.debug("fraViewPager:onPageSelected notifyDataSetChanged: post");
                                notifyDataSetChanged();
                            }
                        }, 200);
                    }
                }
            }
            lastSelectedPage = nSelPageId;
        }
        currentPageIndex = i;
    }

    /**
     * Puts _nMapIndex - 2 in front of every current id, then saves and applies the result. With
     * mapIds [0, 1, 2] and _nMapIndex 4 this gives 2:0:1:2; an id already present is not removed,
     * so it then appears twice. The size locals are only logged.
     */
    public void updateMapData(int _nMapIndex){
        String strOrgMapData= SettingsStore.devManagerMapData;
        int nOrgSize=mapIds.size();
        int nNewSize=0;
        String strNewMapData="";
        AppLog.debug("fraViewPager:ChangeMapData nOrgSize:"+String.valueOf(nOrgSize)+";strOrgMapData="+strOrgMapData);
        nNewSize=mapIds.size()+1;
        strNewMapData=strNewMapData+String.valueOf(_nMapIndex-2);
        AppLog.debug("fraViewPager:ChangeMapData nNewSize:"+String.valueOf(nNewSize));
        for (int i=0;i<nOrgSize;i++) {
            strNewMapData=strNewMapData+":"+String.valueOf(mapIds.get(i));
        }
        AppLog.debug("fraViewPager:ChangeMapData nNewSize:"+String.valueOf(nNewSize)+"strNewMapData="+strNewMapData);
        SettingsStore.setDevManagerMapData(strNewMapData);
        AppLog.debug("fraViewPager:SetDevManagerMapDataList before cp1:" + strNewMapData);
        setMapData(strNewMapData);
    }

    // Pages 0 and 1 are fixed; later pages are remapped through mapIds.
    public int getMapId(int _nIndex){
        AppLog.debug("fraViewPager:GetMapID start:"+String.valueOf(_nIndex));
        String strMap="";
        int nloop=0;
        if (AppConfig.mapModeEnabled) {
            if(_nIndex<2) {
                AppLog.debug("fraViewPager:GetMapID return:" + String.valueOf(_nIndex));
                return _nIndex;
            }
            if(AppConfig.verboseLogging) {
                for (nloop = 0; nloop <  mapIds.size(); nloop++) {
                    strMap = strMap + String.valueOf(mapIds.get(nloop));
                    strMap = strMap + ":";
                }
                AppLog.debug("fraViewPager:GetMapID strMap:"+strMap);
            }
            if(mapIds.size()>0) {
                if(_nIndex - AppConfig.mapIndexOffset >= mapIds.size()){
                    AppLog.debug("fraViewPager:GetMapID _nIndex:" + String.valueOf(_nIndex - AppConfig.mapIndexOffset) + ";size=" + String.valueOf( mapIds.size()));
                    return _nIndex;
                }
                AppLog.debug("fraViewPager:GetMapID _nIndex:" + String.valueOf(_nIndex - AppConfig.mapIndexOffset) + ";size=" + String.valueOf( mapIds.size()));
                _nIndex = mapIds.get(_nIndex-AppConfig.mapIndexOffset);
                _nIndex = _nIndex + AppConfig.mapIndexOffset;
                AppLog.debug("fraViewPager:GetMapID return:" + String.valueOf(_nIndex));
            }

        }
        return _nIndex;
    }
    /**
     * Returns the mapIds index of the first entry equal to _nID, without adding mapIndexOffset. An
     * absent id also yields 0, which looks the same as a match at index 0. The == comparison is by
     * value, because the Integer entry is unboxed against the int.
     */
    public int getMapIndex(int _nID){
        AppLog.debug("fraViewPager:GetMapIndex start:"+String.valueOf(_nID));
        int nloop=0;

        int nResult=0;
        for (nloop = 0; nloop <  mapIds.size(); nloop++) {
            AppLog.debug("fraViewPager:GetMapIndex  :"+String.valueOf(nloop)+"="+String.valueOf(mapIds.get(nloop)));
            if (_nID == mapIds.get(nloop)) {
                nResult=nloop;
                break;
            }
        }

        AppLog.debug("fraViewPager:GetMapIndex return :"+String.valueOf(nResult));
        return (nResult);
    }
    /**
     * Swaps _nMapID with the first id of the saved string, so with saved 0:1:2 and mapIds [0, 1,
     * 2], asking for 2 writes 2:1:0. An id not in mapIds just replaces the first one, so asking
     * for 5 writes 5:1:2. Asking for the id already first writes nothing. The method always
     * returns _nMapID.
     */
    public int pluginChangeMapId(int _nMapID) {
        AppLog.debug("fraViewPager:PluginChangeMapID start:"+String.valueOf(_nMapID));
        int nOrgSize=0;
        String strTemp="";
        String strOrgMapData="";
        String strNewMapData="";
        nOrgSize=mapIds.size();
        strOrgMapData= SettingsStore.devManagerMapData;
        AppLog.debug("fraViewPager:PluginChangeMapID strOrgMapData:"+strOrgMapData);
        // The first field comes from SettingsStore's string and the rest come from mapIds, so the
        // two must describe the same map; setMapData parses each string it applies into mapIds.
        int nSeparator = strOrgMapData.indexOf(":");
        if(strOrgMapData.length()==1 || nSeparator < 0)
            strTemp=strOrgMapData;
        else
            strTemp = strOrgMapData.substring(0,nSeparator);
        AppLog.debug("fraViewPager:PluginChangeMapID strTemp:"+strTemp+";Result="+String.valueOf(_nMapID));
        if(strTemp.equals(String.format("%d", _nMapID))) {
            AppLog.debug("fraViewPager:PluginChangeMapID do not same return:"+String.valueOf(_nMapID));
            return _nMapID;
        }
        strNewMapData=strNewMapData+String.valueOf(_nMapID);
        for(int i=1;i<mapIds.size();i++){
            strNewMapData=strNewMapData+":";
            if(mapIds.get(i)==_nMapID)
                strNewMapData=strNewMapData+strTemp;
            else
               strNewMapData=strNewMapData+mapIds.get(i);
        }
        AppLog.debug("fraViewPager:PluginChangeMapID strOrgMapData:"+strOrgMapData);
        AppLog.debug("fraViewPager:PluginChangeMapID nOrgSize:"+String.valueOf(nOrgSize)+"strNewMapData="+strNewMapData);
        SettingsStore.setDevManagerMapData(strNewMapData);
        AppLog.debug("fraViewPager:PluginChangeMapID before cp1:" + strNewMapData);
        setMapData(strNewMapData);
        return _nMapID;
    }

    public void setMapData(String _MapData) {
        AppLog.debug("fraViewPager:SetDevManagerMapDataList start:" +"notifyDataSetChanged new mapdata ="+ _MapData+";org mapdata = "+mapData);

        if (mapData.equals(_MapData)) { AppLog.info("fraViewPager:SetDevManagerMapDataList return:" +"notifyDataSetChanged MapData is same"+ _MapData);return;}
        // The string is recorded before parsing. If a field then fails to parse, a later call with
        // the same string is skipped as unchanged, and mapIds keeps only the fields read before
        // the failure.
        mapData=_MapData;
        mapIds.clear();
        // An empty string leaves mapIds empty, so positions map to themselves, and no refresh is
        // posted.
        if(_MapData.length()==0){
            AppLog.info("fraViewPager:SetDevManagerMapDataList length=0");
            return;
        }
        // split drops trailing empty fields, so 1:2: gives two ids. Non-digits are stripped before
        // parsing, so a0 reads as 0 and -1 reads as 1. A field with no digits, such as the empty
        // one in :1, makes parseInt throw NumberFormatException.
        String []strAry=_MapData.split(":");
        int nAryCount = strAry.length;
        int nID=0;
        for(int i = 0; i < nAryCount; i++) {
            nID=Integer.parseInt(strAry[i].replaceAll("[\\D]", ""));
            mapIds.add(nID);
            AppLog.debug("fraViewPager:SetDevManagerMapDataList notifyDataSetChanged:"+String.valueOf(i)+":"+strAry[i]);
        }
        // Only with deferNotify does this method refresh the pager itself, 200 ms later through
        // the pager's queue. Otherwise the new map shows once something else calls
        // notifyDataSetChanged.
        if(AppConfig.deferNotify) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.debug("fraViewPager:SetDevManagerMapDataList notifyDataSetChanged: post");
                    notifyDataSetChanged();
                }
            }, 200);
        }
    }
    /**
     * Every method does nothing; subclasses override the events they handle.
     */
    static class PageChangeListener {
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        /**
         * Receives the raw pager position, not the mapped list index.
         */
        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Does nothing unless overridden.
     */
    static class FailureListener {
        /**
         * In map mode the position given here is the mapped list index, not the pager position.
         */
        public void onInstantiateFailed(int position) {
        }
    }
}
