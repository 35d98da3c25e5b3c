package uk.co.dorlavex.cameracompanion

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.min

// Full-screen speed readout with a 20-bar gauge showing speed relative to the camera limit.
@Composable fun RallyScreen(state: DriveState, onStart:()->Unit,onStop:()->Unit,onClose:()->Unit){BackHandler(onBack=onClose);val s=if(state.demo)state. copy(active=true,demo=false) else state;val r=DrivingReadout.from(s,SystemClock.elapsedRealtime());val v=r.speed.toIntOrNull();val l=r.limit.toIntOrNull();val live=r.fresh&&v!=null&&l!=null&&l>0;val filled=if(live)ceil(v!!.toDouble()/l!!*20).toInt().coerceIn(0,20)else 0;val speedColour=if(live&&v!!>=l!!)Color(0xFFFF5959)else Color(0xFFF3F520);BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF111918)).safeDrawingPadding()){val landscape=maxWidth>maxHeight;Column(Modifier.fillMaxSize().padding(horizontal=24.dp,vertical=8.dp),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Text(if(state.demo)"Rally speed · sample" else "Rally speed",Modifier.weight(1f),color=Color(0xFFB9C7BE));TextButton(onClose,modifier=Modifier.heightIn(min=48.dp)){Icon(Icons.Filled.Close,"Close")}};BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(),contentAlignment=Alignment.Center){val maxHeightSp:Float=maxHeight.value*.68f;val widthSp:Float=maxWidth.value/if(r.speed.length>=3)2.2f else 1.7f;val fontSp=(min(maxHeightSp,widthSp)).coerceAtLeast(24f);val lineSp=fontSp*1.1f;Row(verticalAlignment=Alignment.Bottom,horizontalArrangement=Arrangement.spacedBy(16.dp)){Text(r.speed,color=Color(if(r.overLimit)0xFFFF5959 else 0xFFF3F520),fontSize=fontSp.sp,fontWeight=FontWeight.Bold,fontFamily=FontFamily(Font(R.font.rally_speed)),lineHeight=lineSp.sp,maxLines=1);Text("mph",modifier=Modifier.padding(bottom=(fontSp*.14f).dp),color=Color(0xFFB9C7BE),fontSize=20.sp)}};Canvas(Modifier.fillMaxWidth().height(if(landscape)32.dp else 56.dp)){val gap=size.width/20;repeat(20){i->val h=size.height*(.55f+(i*.45f/19));drawRect(if(i<filled)speedColour else Color(0xFF2D3B35),Offset(i*gap,size.height-h),Size(gap*.8f,h))}};Text(RallyWidget.telemetry(state),color=Color(0xFFB9C7BE),style=MaterialTheme.typography.labelLarge);Text(RallyWidget.caption(r),color=Color(0xFFB9C7BE),style=MaterialTheme.typography.bodyMedium);Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){Text(if(state.demo)"Simulated readings" else "Camera data, not a live road limit",Modifier.weight(1f),color=Color(0xFFB9C7BE),style=MaterialTheme.typography.bodySmall);FilledTonalButton(if(!state.active&&!state.demo)onStart else onStop,modifier=Modifier.heightIn(min=48.dp),colors=ButtonDefaults.filledTonalButtonColors(containerColor=Color(0xFFF3F520),contentColor=Color(0xFF101315))){Text(if(!state.active&&!state.demo)"Start driving" else "Stop driving")}}}}}
