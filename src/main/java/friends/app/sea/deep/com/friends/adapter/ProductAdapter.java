/*
 * Lists purchasable products, each row showing the product's name and the price taken from its
 * SkuDetails. Tapping a row passes that product's SkuDetails to the IBuy given to the constructor,
 * which does the buying. The row's position is stored when it is bound, and that position selects
 * the product on click.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.model.Production;
import friends.app.sea.deep.com.friends.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {
    private List<Production> datas = new ArrayList<>();
    private IBuy buy;

    public ProductAdapter(IBuy buy) {
        this.buy = buy;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_production, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder vh = (ViewHolder) viewHolder;
        Production data = datas.get(i);
        // Every Production must carry SkuDetails here, since the price is read from it without a
        // check.
        SkuDetails skuDetails = data.getSkuDetails();
        // Saved so that onClick can find the product this holder was last bound to.
        vh.position = i;
        vh.textName.setText(data.getName());
        vh.textPrice.setText(skuDetails.getPrice());
    }


    @Override
    public int getItemCount() {
        return datas.size();
    }

    public List<Production> getDatas() {
        return datas;
    }

    public void setDatas(List<Production> datas) {
        this.datas = datas;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textName;
        TextView textPrice;
        View layoutContent;
        int position;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutContent = itemView.findViewById(R.id.layoutContent);
            textName = itemView.findViewById(R.id.textName);
            textPrice = itemView.findViewById(R.id.textPrice);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the product from the current list at the position saved at bind time and
            // passes only its SkuDetails to the callback.
            buy.buy(datas.get(position).getSkuDetails());
        }
    }
}
