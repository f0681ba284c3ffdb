M/lou.pak
3/lou3.m,/t.i,false,1
00,2,2
01,4,2
<20,d,2,4,false,true,出口
<20,d,4,4,false,true,出口
I
