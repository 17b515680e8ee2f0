/*
 * Fetches the content categories through the Ximalaya SDK's CommonRequest and shows them as a grid
 * of cover images and names. Tapping a cell opens TagsActivity for that category. onCreateView
 * builds the views and the click listener, and onActivityCreated then starts the request, so the
 * grid, the loading view and the reminder text already exist when the asynchronous callback uses
 * them. A non-empty result replaces the categories field and gets a new CategoryAdapter on the
 * grid. A failure or an empty result hides the loading view and shows the reminder text instead.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.TagsActivity;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaMainActivity;
import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.category.Category;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryFragment extends BaseFragment {

    private XimalayaMainActivity activity;
    /**
     * The instance initializer sets this to an empty list, so it is not null before the first
     * response. A non-empty response replaces it with the SDK's list.
     */
    private List<Category> categories;
    private GridView gridView;
    /**
     * Created only after a non-empty response, so until then the grid has no adapter and no cells
     * to tap.
     */
    private CategoryAdapter categoryAdapter;
    private View loadingView;
    private TextView remindText;

    {
        categories = new ArrayList<>();
    }

    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xm_category_fragment, container, false);
        gridView = view.findViewById(R.id.gv_category);
        loadingView = view.findViewById(R.id.loading);
        remindText = view.findViewById(R.id.tv_remind);


        // The item is read through the grid's adapter. The instanceof check ignores any cell whose
        // item is not a Category.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object obj = parent.getAdapter().getItem(position);
                if (obj instanceof Category) {
                    Category category = (Category) obj;
                    Intent intent = new Intent(activity, TagsActivity.class);
                    // TagsActivity receives the id as an int, so the long id is narrowed, and Java
                    // keeps only its low 32 bits.
                    intent.putExtra("category_id", (int)category.getId());
                    intent.putExtra("kind", "category");
                    intent.putExtra("category_name", category.getCategoryName());
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (XimalayaMainActivity) context;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView(inflater, container, savedInstanceState);
    }

    private void loadCategories(){

        // Sent with an empty parameter map. The result comes back later through this callback, not
        // as a return value.
        CommonRequest.getCategories(new HashMap<String, String>(), new IDataCallBack<CategoryList>() {
            @Override
            public void onSuccess(CategoryList categoryList) {
                handleCategories(categoryList);
            }

            @Override
            public void onError(int code, String message) {
                loadingView.setVisibility(View.GONE);
                // The error code is appended after the fixed failure text, so code 1001 shows that
                // text followed by 1001.
                remindText.setText("获取失败 " + code);
                remindText.setVisibility(View.VISIBLE);
            }

            // onSuccess delegates here. A non-empty list is stored and bound through a new
            // adapter. An empty list leaves the grid without an adapter and shows the reminder
            // text unchanged, because setText is called only on the error path.
            public void handleCategories(CategoryList categoryList){
                Logger.d("loadCategory:\n" + categoryList.getCategories().toString());

                if (categoryList.getCategories().size() > 0){
                    categories = categoryList.getCategories();
                    categoryAdapter = new CategoryAdapter(activity, categories);
                    gridView.setAdapter(categoryAdapter);
                    loadingView.setVisibility(View.GONE);
                }else {
                    loadingView.setVisibility(View.GONE);
                    remindText.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreateView, after initView has assigned the views
        // that the callback touches.
        loadCategories();
    }

    /**
     * Keeps the list it is given without copying it and uses the position as the item id. Each
     * cell shows a category's small cover and its name.
     */
    private class CategoryAdapter extends BaseAdapter{

        private List<Category> categories;
        private Context context;

        CategoryAdapter(Context context, List<Category> categories){
            this.context = context;
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            // Throws IndexOutOfBoundsException for any position outside 0 to getCount() minus 1.
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            // A recycled cell keeps its holder in the view tag, so findViewById runs only when a
            // cell is first inflated.
            if (convertView == null){
                // Because the parent is null, the layout_ attributes on the item's root view are
                // not applied when it is inflated.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_category, null);
                holder = new CategoryViewHolder();
                holder.imageView = convertView.findViewById(R.id.img_category);
                holder.titleView = convertView.findViewById(R.id.tv_category);
                convertView.setTag(holder);
            }else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            Category category = (Category) getItem(position);

            // Picasso loads into the recycled ImageView and replaces any earlier request made for
            // that view. The same drawable serves as both the placeholder and the error image.
            Picasso.with(context).load(category.getCoverUrlSmall()).placeholder(R.drawable.hading).error(R.drawable.hading).into(holder.imageView);
            holder.titleView.setText(category.getCategoryName());

            return convertView;
        }

        /**
         * Caches the two child views of a cell so getView need not look them up again.
         */
        private class CategoryViewHolder{
            ImageView imageView;
            TextView titleView;
        }
    }
}
