/*
 * Supplies fragments and their tab titles to a pager, and only the visible fragment is resumed.
 * getItem and getPageTitle index two parallel lists by the same position, so addFragment must get
 * both lists with equal length and matching order.
 */
package ru.eldario.onlinerussia.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainViewPager2Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var mFragmentList: ArrayList<Fragment> = ArrayList()
    private var mTitleList: ArrayList<String> = ArrayList()


    override fun getCount(): Int {
        return mFragmentList.count()
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTitleList[position]
    }

    /**
     * Replaces both lists as a whole rather than appending, then tells the pager to refresh.
     */
    fun addFragment (fragment: ArrayList<Fragment>, title: ArrayList<String>){
        mFragmentList = fragment
        mTitleList = title
        notifyDataSetChanged()
    }
}
